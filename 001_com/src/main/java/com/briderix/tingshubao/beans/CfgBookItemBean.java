/*
 * Serializable holder for one chapter: an id, the text shown for it and its audio URL. All three
 * are Strings that start empty.
 */
package com.briderix.tingshubao.beans;

import java.io.Serializable;

/**
 * 章节信息（books/<bookId>.csv的一行）
 */
public class CfgBookItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * DownloadListAdapter.getDownloadItemBean compares this after trimming both sides and skips
     * items whose id is null.
     */
    private String itemId = "";
    private String displayName = "";
    private String audioUrl = "";

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * The download list shows this as the chapter name.
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }
}
