/*
 * Serializable holder for one entry of a summary table: a name, an update time, a path and
 * remarks. All are plain Strings that start empty, with no parsing or checks.
 */
package com.briderix.tingshubao.beans;

import java.io.Serializable;

/**
 * 配置总表（total.csv的一行）
 */
public class CfgTotalItemBean implements Serializable {

    /**
     * Kept at 1. Changing it stops instances serialized with the old value from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String name = "";
    private String updateTime = "";
    private String path = "";
    private String remarks = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
