/*
 * Serializable wrapper carrying one DeviceInfoBean; the setter stores the given reference and the
 * getter returns it unchanged, null included.
 */
package com.quavatix.util.dto;

import com.quavatix.util.bean.DeviceInfoBean;

import java.io.Serializable;

public class UploadDeviceInfoDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private DeviceInfoBean inDeviceInfo ;

	public DeviceInfoBean getInDeviceInfo() {
		return inDeviceInfo;
	}

	public void setInDeviceInfo(DeviceInfoBean inDeviceInfo) {
		this.inDeviceInfo = inDeviceInfo;
	}
	
}
