/*
 * Holds web service path constants. SERVER_PATH is a full base address, and each other constant is
 * a suffix that starts with "/" and is appended to a server path.
 */
package com.briderix.tingshubao.utils;

/**
 * 服务路径信息接口
 */
public interface WebServiceUrl {
    public static final String SERVER_PATH = "http://server.example:6266/springServer/app";
    public static final String CFG_TOTAL = "/total.csv";
    /**
     * NetUtil.selectServer appends this to each candidate's server path and parses the returned
     * page.
     */
    public static final String CHECK_STATUS = "/checkStatusV18.html";
    public static final String URI_REGIST_GCM_ID = "/register";
    public static final String URI_UNREGIST_GCM_ID = "/unregister";
    public static final String URI_UPLOAD_DEVICE_INFO = "/deviceInfo";
    public static final String URI_UPLOAD_FEEDBACK = "/feedback";
    public static final String URI_RECORD_CLICK_COUNT = "/recordClickCount";
    public static final String URI_TOP_LIST = "/topList";
}
