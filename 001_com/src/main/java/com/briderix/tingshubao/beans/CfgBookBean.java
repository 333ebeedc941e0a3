/*
 * Serializable holder for one book's columns. Every field is a String, even the year and the
 * update time, so nothing is parsed or checked here. Each field starts as "" rather than null, so
 * an unset column reads as empty text in the list rows that display it.
 */
package com.briderix.tingshubao.beans;

import java.io.Serializable;

/**
 * 书籍信息（书籍列表CSV的一行）
 */
public class CfgBookBean implements Serializable {

    /**
     * Kept at 1. Changing it makes Java reject instances serialized with the old value, throwing
     * InvalidClassException when they are read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * DownloadListAdapter matches download items to books by this value after trimming both sides,
     * so " 12" and "12" fall into the same group there.
     */
    private String bookId = "";
    /**
     * DownloadListAdapter.getDownloadItemBean compares this exactly, without trimming.
     */
    private String bookName = "";
    private String author = "";
    private String type = "";
    private String year = "";
    private String speaker = "";
    /**
     * Shown verbatim in the book list row.
     */
    private String updateTime = "";
    /**
     * Shown verbatim in the book list row.
     */
    private String bookStatus = "";
    private String invalid = "";
    private String explain = "";
    /**
     * BookListAdapter caches covers keyed by this exact string. An empty value keeps the default
     * cover and starts no fetch.
     */
    private String imgUrl = "";
    private String imgCached = "";

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSpeaker() {
        return speaker;
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public void setBookStatus(String bookStatus) {
        this.bookStatus = bookStatus;
    }

    public String getInvalid() {
        return invalid;
    }

    public void setInvalid(String invalid) {
        this.invalid = invalid;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgCached() {
        return imgCached;
    }

    public void setImgCached(String imgCached) {
        this.imgCached = imgCached;
    }
}
