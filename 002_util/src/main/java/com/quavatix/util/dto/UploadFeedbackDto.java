/*
 * Serializable wrapper that pairs a FeedbackBean with a DeviceInfoBean so both travel in one
 * object. Each reference is stored and returned as given, with no null checks, so either may still
 * be null when read.
 */
package com.quavatix.util.dto;

import com.quavatix.util.bean.DeviceInfoBean;
import com.quavatix.util.bean.FeedbackBean;

import java.io.Serializable;

public class UploadFeedbackDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private FeedbackBean feedbackBean;
	
	private DeviceInfoBean deviceInfoBean;

	public FeedbackBean getFeedbackBean() {
		return feedbackBean;
	}

	public void setFeedbackBean(FeedbackBean feedbackBean) {
		this.feedbackBean = feedbackBean;
	}

	public DeviceInfoBean getDeviceInfoBean() {
		return deviceInfoBean;
	}

	public void setDeviceInfoBean(DeviceInfoBean deviceInfoBean) {
		this.deviceInfoBean = deviceInfoBean;
	}
	
	
}
