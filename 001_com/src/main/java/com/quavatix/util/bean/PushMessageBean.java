package com.quavatix.util.bean;

import java.io.Serializable;

public class PushMessageBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String pushType;
    private String statusBarContent;
    private String messageTitle;
    private String messageContent;
    private String cmdContent;
    private String collapseKey;
    private int timeToLive;

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getStatusBarContent() {
        return statusBarContent;
    }

    public void setStatusBarContent(String statusBarContent) {
        this.statusBarContent = statusBarContent;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getCmdContent() {
        return cmdContent;
    }

    public void setCmdContent(String cmdContent) {
        this.cmdContent = cmdContent;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }
}
