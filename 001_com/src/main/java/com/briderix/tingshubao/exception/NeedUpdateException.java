/*
 * BaseException subtype that carries only a message; no constructor accepts a cause.
 */
package com.briderix.tingshubao.exception;

/**
 * 找不到需要更新的内容异常
 */
public class NeedUpdateException extends BaseException {

    private static final long serialVersionUID = 1L;

    public NeedUpdateException(String msg){
        super(msg);
    }
    
}
