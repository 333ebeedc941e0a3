package com.quavatix.util.bean;

import java.io.Serializable;

/**
 * A Serializable bean of gcmId, imei and packageName. All are null until set, and nothing here
 * checks them.
 */
public class GcmBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String gcmId;
    private String imei;
    private String packageName;

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
