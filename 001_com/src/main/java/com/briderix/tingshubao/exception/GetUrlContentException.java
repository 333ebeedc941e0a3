/*
 * BaseException subtype with two forms, a plain message or a wrapped cause, and no extra fields.
 */
package com.briderix.tingshubao.exception;

/**
 * 获取url对应的内容异常类
 */
public class GetUrlContentException extends BaseException {
    
    private static final long serialVersionUID = 1L;

    public GetUrlContentException(String msg){
        super(msg);
    }
    
    public GetUrlContentException(Throwable throwable){
        super(throwable);
    }

}
