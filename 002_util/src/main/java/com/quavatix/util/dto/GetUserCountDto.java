/*
 * Serializable wrapper carrying one UserCountBean; the reference is stored and returned exactly as
 * given, so a bean that was never set stays null.
 */
package com.quavatix.util.dto;

import com.quavatix.util.bean.UserCountBean;

import java.io.Serializable;

public class GetUserCountDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private UserCountBean outUserCountBean;

	public UserCountBean getOutUserCountBean() {
		return outUserCountBean;
	}

	public void setOutUserCountBean(UserCountBean outUserCountBean) {
		this.outUserCountBean = outUserCountBean;
	}
	
}
