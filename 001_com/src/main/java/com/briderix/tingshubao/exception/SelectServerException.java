/*
 * BaseException subtype constructed only by wrapping a cause.
 */
package com.briderix.tingshubao.exception;

/**
 * 选择服务器异常
 */
public class SelectServerException extends BaseException {

    private static final long serialVersionUID = 1L;

    public SelectServerException(Throwable th) {
        super(th);
    }
}
