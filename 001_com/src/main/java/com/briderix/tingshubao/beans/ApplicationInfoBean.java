/*
 * Plain mutable bean for a package name, version code and version name. Both strings start as
 * empty strings rather than null, so a bean that was never filled still holds non-null text.
 */
package com.briderix.tingshubao.beans;

/**
 * 应用程序信息
 */
public class ApplicationInfoBean {

    private String packageName = "";
    private int versionCode;
    private String versionName = "";

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
