/*
 * Only two private String fields, a book id and an update time, both starting empty.
 */
package com.briderix.tingshubao.beans;

/**
 * 书籍更新信息（CSV映射只用到字段）
 */
public class CfgUpdateItemBean {

    private String bookId = "";
    private String updateTime = "";

}
