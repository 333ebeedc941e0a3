/*
 * Records book clicks by id and fetches the top list as strings.
 */
package com.briderix.tingshubao.biz.ifs;

/**
 * Service Top Interface.
 */
public interface STop {
    void recordBookClick(String bookId);
    String[] getTopList();
}
