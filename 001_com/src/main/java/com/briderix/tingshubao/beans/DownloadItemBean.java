/*
 * Serializable record of one chapter in the download queue. It holds the owning book id, a file
 * path, a status code, a completion percentage and the chapter bean itself, and
 * DownloadListAdapter groups and labels rows from these.
 */
package com.briderix.tingshubao.beans;

import java.io.Serializable;

/**
 * 下载队列中的章节
 */
public class DownloadItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * DownloadListAdapter puts this item in the group whose book id equals this value after
     * trimming. Items that match no book are left out of the list.
     */
    private String bookId = "";
    private String filePath = "";
    /**
     * DownloadListAdapter compares this with DOWNLOAD_COMPLETED, DOWNLOAD_ERROR, DOWNLOAD_PREPARE
     * and DOWNLOAD_DOING. Any other value is shown as waiting.
     */
    private int status;
    /**
     * Shown only while the status is DOWNLOAD_DOING. In the PREPARE state the row shows 0 whatever
     * this holds.
     */
    private int completePercent;
    /**
     * May be null. The row then shows an empty name, and getDownloadItemBean cannot find the item
     * by chapter id.
     */
    private CfgBookItemBean bookItemBean;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCompletePercent() {
        return completePercent;
    }

    public void setCompletePercent(int completePercent) {
        this.completePercent = completePercent;
    }

    public CfgBookItemBean getBookItemBean() {
        return bookItemBean;
    }

    public void setBookItemBean(CfgBookItemBean bookItemBean) {
        this.bookItemBean = bookItemBean;
    }
}
