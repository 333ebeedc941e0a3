/*
 * Serializable wrapper carrying one GcmBean, stored and returned as the same reference with no
 * null check.
 */
package com.quavatix.util.dto;

import com.quavatix.util.bean.GcmBean;

import java.io.Serializable;

public class UploadGcmInfoDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private GcmBean inGcmBean;

	public GcmBean getInGcmBean() {
		return inGcmBean;
	}

	public void setInGcmBean(GcmBean inGcmBean) {
		this.inGcmBean = inGcmBean;
	}


}
