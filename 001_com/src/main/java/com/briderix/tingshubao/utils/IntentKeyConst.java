/*
 * String names used with intents, grouped by prefix. REQUEST_ names label requests sent to the
 * app's services. RSLT_ names label results and progress sent back. PARAM_ names are extra keys
 * for passing data between screens and services, and the last entry names a broadcast. Most values
 * are fixed, camel-case strings, and one request reuses the platform's phone-state broadcast
 * action.
 */
package com.briderix.tingshubao.utils;

/**
 * Fields of an interface are implicitly public, static and final, so every class that refers to
 * these keys gets the same string.
 */
public interface IntentKeyConst {

	// 请求服务器类型
	static final String REQUEST_BOOK_LIST_DATA = "requestBookListData";
	/**
	 * Each request name is distinct, so a receiver can dispatch on the name alone without checking
	 * which request it is.
	 */
	static final String REQUEST_STOP_DOWNLOAD = "requestStopDownload";
	static final String REQUEST_REFRESH_FAVORITE_DATA = "requestRefreshFavoriteData";
	static final String REQUEST_BOOK_ITEM_LIST_DATA = "requestBookItemListData";
	static final String REQUEST_DELETE_BOOK = "requestDeleteBook";
	static final String REQUEST_FINISH_SERVICE = "requestFinishService";
	static final String REQUEST_SEND_FEEDBACK = "requestSendFeedback";
	static final String REQUEST_SEARCH_BOOK = "requestSearchBook";
	static final String REQUEST_TOP_BOOK_LIST_DATA = "requestTopListData";
	static final String REQUEST_GET_DOWNLOAD_LIST_DATA = "requestGetDownloadListData";
	static final String REQUEST_GET_DOWNLOAD_BOOK_ITEM_LIST = "requestGetDownloadBookItemList";
	static final String REQUEST_DOWNLOAD_AUDIO_LIST_DATA = "requestDownloadAudioListData";
	static final String REQUEST_RECORD_CLICKED_BOOK_ID = "requestRecordClickedBookId";
	static final String REQUEST_MEDIA_PLAYER_OPENED = "requestMediaPlayerOpened";
	static final String REQUEST_BOOK_CATEGORY_DATA = "requestBookCategoryData";
	static final String REQUEST_UPDATE_CONFIG_DATA = "requestUpdateConfigData";
	/**
	 * This value is the platform's standard phone-state broadcast action, so it matches system
	 * call-state broadcasts rather than a request the app sends itself.
	 */
	static final String REQUEST_PHONE_STATE_CHANGED = "android.intent.action.PHONE_STATE";
	/**
	 * Pairs with PARAM_REGISTED_GCM_ID below, which is the key that carries the registration id.
	 */
	static final String REQUEST_UPLOAD_REGISTED_GCM_ID = "requestUploadRegistedGcmId";
	
	// 服务器请求返回的内容
	static final String RSLT_PROCESS_ERROR = "rsltProcessError";
	/**
	 * Together with RSLT_PROCESS_ERROR, this gives the generic outcome of a request when no more
	 * specific result name applies.
	 */
	static final String RSLT_PROCESS_SUCCESS = "rsltProcessSuccess";
	static final String RSLT_BOOK_LIST_DATA = "rsltBookListData";
	static final String RSLT_TOP_BOOK_LIST_DATA = "rsltTopListData";
	static final String RSLT_BOOK_CATEGORY_DATA = "rsltBookCategoryData";
	static final String RSLT_APK_NEED_UPDATE = "rsltApkNeedUpdate";
	static final String RSLT_SEARCH_BOOK_RESULT = "rsltSearchBookResult";
	static final String RSLT_UPDATE_CONFIG_STATUS_MSG = "";
	static final String RSLT_BOOK_BEAN_DATA = "rsltBookBeanData";
	
	// 其他相关
	static final String RSLT_DOWNLOAD_PREPARE = "rsltPrepareDownload";
	/**
	 * Labels progress updates during a download; their values share the scale of the status codes
	 * in Constants, where 100 means completed.
	 */
	static final String RSLT_DOWNLOAD_COMPLETE_PERCENT = "rsltDownloadCompletePercent";
	static final String RSLT_DOWNLOAD_COMPLETED = "rsltDownloadCompleted";
	static final String RSLT_DOWNLOAD_FILE_PATH = "rsltDownloadFilePath";
	static final String RSLT_DOWNLOAD_PROCESS_STATUS_CHANGED = "rsltDownloadProcessStatusChanged";
	/**
	 * Sent back in place of a normal result; it pairs with ERR_SDCARD_FILL in Constants.
	 */
	static final String RSLT_SDCARD_FILL = "rsltSdcardFill";
	static final String RSLT_PLAY_BOOK_ITEM_INDEX = "rsltPlayBookItemBean";
	
	// 页面传入参数
	static final String PARAM_BOOK_LIST = "paramBookList";
	/**
	 * The PARAM_ keys are used in pairs: the sender puts a value under a key and the receiver
	 * reads it back under the same key, so both sides must use the same constant.
	 */
	static final String PARAM_BOOK_BEAN = "paramBookBean";
	static final String PARAM_BOOK_ID = "paramBookId";
	static final String PARAM_BOOK_TYPE = "paramBookType";
	static final String PARAM_CLICKED_BOOK_ID = "paramClickedBookId";
	static final String PARAM_BOOK_NAME = "paramBookName";
	static final String PARAM_PLAY_INDEX = "paramPlayIndex";
	static final String PARAM_BOOK_ITEM_LIST = "paramBookItemList";
	static final String PARAM_BOOK_ITEM_BEAN = "paramBookItemBean";
	/**
	 * There are separate keys for deleting a whole book and deleting a single item, so both ids
	 * can travel in one intent without clashing.
	 */
	static final String PARAM_DELETE_BOOK_ID = "paramDeleteBookId";
	static final String PARAM_DELETE_BOOK_ITEM_ID = "paramDeleteBookItemId";
	static final String PARAM_FEEDBACK_DATA = "paramFeedbackData";
	static final String PARAM_SEARCH_BOOK_NAME = "paramSearchBookName";
	/**
	 * A separate key from PARAM_BOOK_ITEM_BEAN, so an item queued for download is not confused
	 * with the item being shown or played.
	 */
	static final String PARAM_DOWNLOAD_BOOK_ITEM_BEAN = "paramDownloadBookItemBean";
	static final String PARAM_REGISTED_GCM_ID = "paramRegistedGcmId";
	
	// 广播
	static final String ALARM_BROADCAST_START = "com.briderix.tingshubao.start.regist";
}
