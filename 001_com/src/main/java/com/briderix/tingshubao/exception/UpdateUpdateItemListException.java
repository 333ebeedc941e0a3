/*
 * BaseException subtype whose single constructor wraps a cause; it adds no state.
 */
package com.briderix.tingshubao.exception;

/**
 * 更新更新条目列表异常
 */
public class UpdateUpdateItemListException extends BaseException {

    private static final long serialVersionUID = 1L;

    public UpdateUpdateItemListException(Throwable th) {
        super(th);
    }
}
