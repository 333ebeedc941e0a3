package com.quavatix.util.bean;

import java.io.Serializable;

/**
 * A Serializable bean. serialVersionUID stays 1L, so copies serialized before a field is added
 * still load, and the new field reads as null or 0.
 */
public class DeviceInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imei;
    private String imsi;
    private String type;
    private String osVersion;
    /**
     * The screen size is 0 until it is set.
     */
    private int screenWidth;
    private int screenHeight;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
