/*
 * BaseException subtype built only from a wrapped cause, with no message form.
 */
package com.briderix.tingshubao.exception;

/**
 * 更新排行榜列表异常
 */
public class UpdateTopListException extends BaseException {

    private static final long serialVersionUID = 1L;

    public UpdateTopListException(Throwable th) {
        super(th);
    }
}
