/*
 * Checked BaseException subtype that can only be built by wrapping an underlying cause.
 */
package com.briderix.tingshubao.exception;

/**
 * 数据库操作异常
 */
public class DBAccessException extends BaseException {

    private static final long serialVersionUID = 1L;
    
    public DBAccessException(Throwable throwable){
        super(throwable);
    }

}
