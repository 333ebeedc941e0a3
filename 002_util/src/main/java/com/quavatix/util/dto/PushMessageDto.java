/*
 * Serializable request wrapper that pairs one PushMessageBean with an array of target user
 * strings. Both references are stored and returned as given, with no copying or null checks, so
 * the caller and this object share the same bean and array.
 */
package com.quavatix.util.dto;

import com.quavatix.util.bean.PushMessageBean;

import java.io.Serializable;

public class PushMessageDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private PushMessageBean inPushMessage;
	
	private String[] inTargetGcmUsers;

	public PushMessageBean getInPushMessage() {
		return inPushMessage;
	}

	public void setInPushMessage(PushMessageBean inPushMessage) {
		this.inPushMessage = inPushMessage;
	}

	public String[] getInTargetGcmUsers() {
		return inTargetGcmUsers;
	}

	public void setInTargetGcmUsers(String[] inTargetGcmUsers) {
		this.inTargetGcmUsers = inTargetGcmUsers;
	}
	
}
