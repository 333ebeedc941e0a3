/*
 * Serializable holder for a single book id, which defaults to the empty string rather than null.
 */
package com.briderix.tingshubao.beans;

import java.io.Serializable;

public class CfgTopBean implements Serializable{

    private static final long serialVersionUID = 1L;
    
    private String bookId = "";

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

}
