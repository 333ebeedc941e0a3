/*
 * BaseException subtype that can wrap a cause or carry just a message.
 */
package com.briderix.tingshubao.exception;

/**
 * 更新图书列表异常
 */
public class UpdateBookListException extends BaseException {

    private static final long serialVersionUID = 1L;

    public UpdateBookListException(Throwable th) {
        super(th);
    }
    
    public UpdateBookListException(String msg){
        super(msg);
    }
}
