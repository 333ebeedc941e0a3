/*
 * Gathers the app's shared fixed values in one interface: URL scheme prefixes, the log tag,
 * database name and table count, tab and dialog tags, file names and buffer sizes, network
 * timeouts and retry limits, regular expressions for config text, session and preference keys,
 * service names, push message keys and download state codes. Other classes read them as static
 * values, and CsvFileHandler uses SPLIT_STR to cut each row into columns. The storage path and the
 * line separator are not compile-time constants: they are computed once, when the interface is
 * initialized, from the device's external storage directory and the JVM's line.separator property.
 */
package com.briderix.tingshubao.utils;

import android.os.Environment;

/**
 * Fields of an interface are implicitly public, static and final, so entries written without
 * public are just as visible as those marked public.
 */
public interface Constants {
	
	// 服务器地址前缀
	static final String HTTP_PROTOCOL = "http://";
	static final String TRANS_PROTOCOL_A = "httpa://";
	/**
	 * Like HTTP_PROTOCOL, each prefix includes the "://" separator, so a startsWith check on a
	 * link tells which scheme it uses.
	 */
	static final String URL_TYPE_XUNLEI = "thunder://";
	
	// 日志标签
	static final String SYS_TAG = "TingShuBao";
	
	// 数据库表数量
	static final int DB_TABLE_COUNT = 6;
	
	// 数据库版本
	static final int DB_VERSION = 21215200;
	static final String DB_NAME = "quavatix_db";
	
	// 数据字段之间的分隔符
	static final String SPLIT_STR = ",";
	
	// 定义tab名称
	static final String TAB_HOME = "tab_home";
	/**
	 * Each tag value is distinct, so looking up a tab, the player drawer, the notice dialog or the
	 * group view by its tag can never return the wrong one.
	 */
	static final String TAB_TOP = "tab_top";
	static final String TAB_FAVORITES = "tab_favorites";
	static final String TAB_OFFLINE = "tab_offline";
	static final String DRAWER_MEDIA_PLAYER = "mediaPlayer";
	static final String IMPORTANT_NOTE_DIALOG = "importantNote";
	static final String GROUP_VIEW = "groupView";
	
	// 重要配置文件前缀
	static final String CFG_TATOL_FILE_KEY = "tatol";
	/**
	 * Prefixes for the config files, alongside CFG_TATOL_FILE_KEY above; the total, top and
	 * book-list files are told apart by these keys.
	 */
	static final String CFG_TOP_FILE_KEY = "top";
	static final String CFG_BOOK_LIST_FILE_KEY = "bookList";
	
	//字符串的MD5
	static final String MD5 = "MD5";
	
	//字符串的编码
	static final String ENCODING_GB2312 = "gb2312";
	/**
	 * These are charset names in the form Java's charset lookups accept, for example in new
	 * String(bytes, name); GB2312 covers Simplified Chinese text.
	 */
	static final String ENCODING_UTF_8 = "UTF-8";
	
	// 操作错误类型代码
	static final int ERR_UNKNOW = 0;
	/**
	 * The error codes are distinct small ints starting at 0, so a caller can compare a code with
	 * == to tell one cause from another.
	 */
	static final int ERR_SOCKET_TIME_OUT = 1;
	static final int ERR_PARAM_WRONG = 2;
	static final int ERR_SDCARD_FILL = 3;
	
	// 索引
	static final int INDEX_0 = 0;
	static final int INDEX_1 = 1;
	static final int INDEX_2 = 2;
	static final int INDEX_3 = 3;
	static final int INDEX_4 = 4;
	static final int INDEX_5 = 5;
	
	// 收藏文件名称
	static final String FAVORITES_FILE_NAME = "cacahef.tsb";
	
	// 临时文件前缀
	static final String TEMP_FILE_PREFIX_NAME = "cacahe";
	
	// 临时文件后缀
	static final String TEMP_FILE_SUFFIX_NAME = ".tsb";
	
	// 临时文件大小的最大值
	static final int CACHE_FILE_SIZE = 512000;
	
	// 文件的缓冲 最大值
	static final int CACHE_SIZE = 10240;
	
	// 等待数据返回的超时时长
	static final long WAIT_MAX_LIMIT = 20000;
	
	// 重试间隔时长，单位：ms
	static final int RETRY_WAIT = 1000;
	
	// 重试次数
	static final int RETRY_MAX = 3;
	
	// 连接超时时长，单位：ms
	static final int CONN_TIME_OUT = 12000;
	
	// 读数据超时时长，单位：ms
	static final int READ_TIME_OUT = 12000;
	
	// 默认为“是”的FLAG
	public static final String FLG_YES = "1";
	
	// 默认为“否”的FLAG
	public static final String FLG_NO = "0";
	
	// 程序运行目录
	public static final String APP_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/quavatix/";
	
	// 间段广告点数量
	public static final int NORMAL_AD_POINT = 2;
	
	// 配置文件行注释用关键字
	public static final String COMMENT_STR = "#";
	
	// 文件行间分割符
	public static final String SYS_NEW_LINE = System.getProperty("line.separator");
	
	// 格式化日期格式
	public static final String DATA_FORMAT = "yyyy/MM/dd";
	/**
	 * The fields are zero-padded and ordered year, month, day, so strings in this format sort in
	 * date order when compared as plain text.
	 */
	public static final String SORT_DATA_FORMAT = "yyyy-MM-dd";

	// ---------------------------正则表达式--------------------------------
	// 配置文件部分禁用广告条目的匹配
	public static final String MATCH_CONFIG_NO_AD = "\\$1\\$(.+?)#";
	
	// 配置文件引用广告条目的匹配
	public static final String MATCH_USE_AD = "\\$2\\$(.+?)#";

	// 配置文件引用图片条目的匹配
	public static final String MATCH_LOADING_BACK_IMG = "\\$3\\$(.+?)#";
	
	// app版本号+简单说明 版本说明匹配
	public static final String MATCH_CONFIG_APP_VERSION = "<([0-9]*?),(.*?)>";
	
	// 配置文件中分割资源文件相关路径资源的匹配
	public static final String MATCH_CONFIG_FILE_PATH = "=(.*?)=";
	
	// 中文汉字、全数字、符号匹配
	public static final String MATCH_CHINESE = "([\\u4e00-\\u9fa5]|[\\uff00-\\uffef]|[《》·])+";
	
	// 取出Restful格式字符串中的参数
	public static final String MATCH_RESTFUL_PARAM = "(\\{.+?\\})";
	
	// ---------------------------持久化文件相关--------------------------------
	
	// 引导界面图片名称
	public static final String FILE_LOADING_BACK_IMG = "loading_bg.png";
	/**
	 * Differs from FILE_LOADING_BACK_IMG only by the _tmp suffix, so both images can exist in the
	 * same folder at the same time.
	 */
	public static final String FILE_LOADING_BACK_IMG_TMP = "loading_bg_tmp.png";
	
	// 引导界面图片的版本号
	public static final String KEY_LOADING_BACK_IMG_VERSION = "keyLoadingBackImgVersion";
	
	// 保存最新版本的新功能版本号
	public static final String NEW_FEATURE_NO_KEY = "newFeatureNo";
	/**
	 * This is the feature number itself; NEW_FEATURE_NO_KEY above is only the key under which a
	 * number is saved.
	 */
	public static final int NEW_FEATURE_NO = 10;

	// ---------------------------数 字 相 关--------------------------------
	// 滑动条的刷新间隔时长
	static final long SEEK_BAR_UPDATE_DELAY = 2 * 1000l;
	
	// 程序开始业务逻辑存储的状态唯一KEY
	public static final String APP_RUNNING = "appIsRunning";

	// ---------------------------SESSION--------------------------------
	static final String SESSION_KEY_SCREEN_WIDTH = "screenWidthPx";
	/**
	 * The session keys all have distinct values, so entries stored under different keys never
	 * overwrite one another.
	 */
	static final String SESSION_KEY_SCREEN_DENSITY = "screenDensityPx";
	static final String SESSION_KEY_BOOK_LIST = "bookListData";
	/**
	 * Ends in a colon so that appending a book id gives a per-book key, for example "bookId:" + 42
	 * gives "bookId:42".
	 */
	static final String SESSION_KEY_BOOK_ID_PREFIX = "bookId:";
	static final String SESSION_KEY_ALL_DOWNLOAD_LIST_DATA = "allDownloadListData";
	static final String SESSION_KEY_DOWNLOAD_LIST_CHANGED = "downloadListChanged";
	static final String SESSION_BOOK_ITEM_LIST_DATA = "bookItemListData";
	static final String SESSION_KEY_BOOK_GROUP_DATA = "bookGroupData";
	static final String SESSION_KEY_BOOK_SORTED_DATA = "bookSortedData";
	static final String SESSION_KEY_APP_RUN_STATUS = "appRunStatus";
	static final String SESSION_KEY_DOWNLOADING_STATUS = "downloadingStatus";
	static final String SESSION_KEY_SELECTED_SERVER = "selectedServerInfo";
	static final String SESSION_KEY_HUO_BI_COUNT = "tingbao";
	static final String SESSION_KEY_HUO_BI_NAME = "huoBiName";
	static final String SESSION_KEY_NEED_UPDATE = "needUpdate";
	static final String SESSION_KEY_CAN_UPDATE_FLG = "canUpdateFlg";
	static final String SESSION_KEY_ADWALL_HAS_UNINSTALL_APP = "adwallHasUninstallApp";

	// ----------------------------SharedPreference相关------------------------------
	//播放相关信息记忆的唯一key
	public static final String SHARED_FILE_PLAYER_STATUS = "playerStatus";
	
	// ----------------------------Token ID------------------------------
	public static final String TOKEN_ID = "tokenId";
	
	// ----------------------------共通类型------------------------------
	public static final String TYPE_NAME_WIFI = "WIFI";
	
	// 服务名称
	public static final String SERVICE_DOWNLOAD = "com.briderix.tingshubao.service.download";
	/**
	 * The service names share the same package-style prefix and differ only in their last segment.
	 */
	public static final String SERVICE_PROCESS = "com.briderix.tingshubao.service.proc";
	public static final String SERVICE_PLAY = "com.briderix.tingshubao.service.play";

	// 下载任务状态相关
	static final int DOWNLOAD_NOT_YET = -1;
	/**
	 * Every state before completion is negative and completion is 100, so no value from 0 to 99
	 * can be confused with one of these states.
	 */
	static final int DOWNLOAD_ERROR = -2;
	static final int DOWNLOAD_PREPARE = -3;
	static final int DOWNLOAD_DOING = -4;
	static final int DOWNLOAD_COMPLETED = 100;
	
	// 通知相关
	static final String CMD_REFRESH_BOOK_LIST = "cmdRefreshBookList";
	
	// 推送相关
	public static final String PUSH_TYPE_CMD_KEY = "CMD_TYPE";
	/**
	 * The *_TYPE keys name the kind of push message, and the *Content keys hold its command, body,
	 * status-bar text or title.
	 */
	public static final String PUSH_CMD_CONTENT = "CmdContent";
	public static final String PUSH_TYPE_MSG_KEY = "MSG_TYPE";
	public static final String PUSH_MSG_CONTENT_KEY = "MsgContent";
	public static final String PUSH_TYPE_KEY = "TYPE";
	public static final String PUSH_STATUS_BAR_CONTENT_KEY = "StatusBarContent";
	public static final String PUSH_TITLE_CONTENT_KEY = "TitleContent";
	
	// 调试开关
	public static final boolean DEBUG = false;
	public static final String GOOGLE_GCM_API_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
}
