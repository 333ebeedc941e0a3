/*
 * BaseException subtype offering both a cause-wrapping and a message-only constructor, adding no
 * state.
 */
package com.briderix.tingshubao.exception;

/**
 * 更新图书章节列表异常
 */
public class UpdateBookItemListException extends BaseException {

    private static final long serialVersionUID = 1L;

    public UpdateBookItemListException(Throwable th) {
        super(th);
    }

    public UpdateBookItemListException(String msg) {
        super(msg);
    }
}
