/*
 * Abstract checked base for the app's exceptions, made from a message or a cause; TAG holds the
 * concrete subclass's simple name.
 */
package com.briderix.tingshubao.exception;

public abstract class BaseException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    protected final String TAG = this.getClass().getSimpleName();
    
    public BaseException(String msg){
        super(msg);
    }
    
    public BaseException(Throwable throwable){
        super(throwable);
    }

}
