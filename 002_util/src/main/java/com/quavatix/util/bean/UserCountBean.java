/*
 * Serializable pair of integer counts, both 0 until set, returned to callers inside
 * GetUserCountDto as its outUserCountBean field.
 */
package com.quavatix.util.bean;

import java.io.Serializable;

public class UserCountBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int gcmCount;
	
	private int deviceCount;

	public int getGcmCount() {
		return gcmCount;
	}

	public void setGcmCount(int gcmCount) {
		this.gcmCount = gcmCount;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(int deviceCount) {
		this.deviceCount = deviceCount;
	}
	
	
}
