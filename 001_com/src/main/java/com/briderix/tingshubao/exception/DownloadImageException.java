/*
 * Checked BaseException subtype built either from a message or from a wrapped cause; it adds no
 * state of its own.
 */
package com.briderix.tingshubao.exception;

/**
 * 下载图片异常
 */
public class DownloadImageException extends BaseException {
    
    private static final long serialVersionUID = 1L;

    public DownloadImageException(String msg){
        super(msg);
    }
    
    public DownloadImageException(Throwable throable){
        super(throable);
    }

}
