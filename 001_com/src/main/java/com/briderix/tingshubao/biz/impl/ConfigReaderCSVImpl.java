/*
 * Loads configuration tables over HTTP from the server picked by NetUtil.selectServer and turns
 * them into bean lists. Each getter builds a URL from the server path, the config folder and a
 * file-specific suffix. It fetches the file as UTF-8 through getUrlContentByRetry, parses it as
 * CSV with "#" lines treated as comments, and maps each row onto a bean type by a fixed list of
 * property names. getTotalConfig reads the index whose items give the paths the next three getters
 * use, while getBookItemConfig builds its path from a book id. Failures end in a null result,
 * except the update signal from getTotalConfig.
 */
package com.briderix.tingshubao.biz.impl;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.CfgTopBean;
import com.briderix.tingshubao.beans.CfgTotalItemBean;
import com.briderix.tingshubao.beans.CfgUpdateItemBean;
import com.briderix.tingshubao.beans.ServerInfoBean;
import com.briderix.tingshubao.biz.ifs.IConfigReader;
import com.briderix.tingshubao.exception.GetUrlContentException;
import com.briderix.tingshubao.exception.NeedUpdateException;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.CsvFileHandler;
import com.briderix.tingshubao.utils.CsvFileMappingHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.util.ArrayList;

public class ConfigReaderCSVImpl implements IConfigReader {
	private static final String TAG = "ConfigReaderCSVImpl";
	
	// NeedUpdateException needs to be deal with where it is called.
	@Override
	public ArrayList<CfgTotalItemBean> getTotalConfig() throws NeedUpdateException {
		// Stays null when no server is selected, the download is empty or anything fails, so
		// callers must treat null as no config.
		ArrayList<CfgTotalItemBean> cfgTotalItemList = null;
		try {
			ServerInfoBean serverInfo = NetUtil.selectServer();
			if(serverInfo != null) {
				// A non-empty apk URL means the app must update first, and in that case the index
				// is never fetched.
				if(!CommonUtil.isEmpty(serverInfo.getApkUrl())) {
					throw new NeedUpdateException(serverInfo.getApkUrl());
				}
				
				// For example, server path "S" and config path "/cfg" give "S/cfg/total.csv".
				String totalFileUrl = serverInfo.getServerPath() + serverInfo.getCfgFilePath() + "/total.csv";
				LogUtil.d(TAG, "Total file url : " + totalFileUrl);
				String content = getUrlContentByRetry(totalFileUrl, "UTF-8", Constants.RETRY_MAX);
				if(CommonUtil.isEmpty(content)) {
					LogUtil.w(TAG, "Total content is empty.");
				} else {
					CsvFileHandler csvHandler = new CsvFileHandler(content);
					csvHandler.setCommentStr("#");
					csvHandler.parse();
					CsvFileMappingHandler csvMappingHandler = new CsvFileMappingHandler(csvHandler);
					// The array names the bean properties filled from each parsed row, four for an
					// index entry.
					cfgTotalItemList = csvMappingHandler.mapBeans(CfgTotalItemBean.class, new String[]{"name", "updateTime", "path", "remarks"});
				}
			}
		} catch(NeedUpdateException ex) {
			LogUtil.d(TAG, "Apk need update, url : " + ex.getMessage());
			throw ex;
		} catch (Throwable e) {
			// Any other error, including runtime errors from parsing or mapping, is logged and
			// yields null.
			cfgTotalItemList = null;
			LogUtil.e(TAG, "Get total config error.");
		}
		
		return cfgTotalItemList;
	}

	@Override
	public ArrayList<CfgUpdateItemBean> getUpdateConfig(CfgTotalItemBean cfgItem) {
		ArrayList<CfgUpdateItemBean> cfgUpdateItemList = null;
		// A null item skips all network work and returns null.
		if(cfgItem != null) {
			try {
				ServerInfoBean serverInfo = NetUtil.selectServer();
				if(serverInfo != null) {
					// The index item path is appended as it is, with no separator or extension
					// added.
					String updateFileUrl = serverInfo.getServerPath() + serverInfo.getCfgFilePath() + cfgItem.getPath();
					LogUtil.d(TAG, "Update file url : " + updateFileUrl);
					String content = getUrlContentByRetry(updateFileUrl, "UTF-8", Constants.RETRY_MAX);
					if(!CommonUtil.isEmpty(content)) {
						CsvFileHandler csvHandler = new CsvFileHandler(content);
						csvHandler.setCommentStr("#");
						csvHandler.parse();
						CsvFileMappingHandler csvMappingHandler = new CsvFileMappingHandler(csvHandler);
						cfgUpdateItemList = csvMappingHandler.mapBeans(CfgUpdateItemBean.class, new String[]{"bookId", "updateTime"});
					}
				}
			} catch(Throwable e) {
				cfgUpdateItemList = null;
				LogUtil.e(TAG, "Get update config error.");
			}
		}
		
		return cfgUpdateItemList;
	}

	@Override
	public ArrayList<CfgTopBean> getTopConfig(CfgTotalItemBean cfgItem) {
		ArrayList<CfgTopBean> cfgTopBeanList = null;
		if(cfgItem != null) {
			try {
				ServerInfoBean serverInfo = NetUtil.selectServer();
				if(serverInfo != null) {
					// Uses the same URL scheme as getUpdateConfig, and only the bean type and its
					// single bookId property differ.
					String topFileUrl = serverInfo.getServerPath() + serverInfo.getCfgFilePath() + cfgItem.getPath();
					LogUtil.d(TAG, "Top file url : " + topFileUrl);
					String content = getUrlContentByRetry(topFileUrl, "UTF-8", Constants.RETRY_MAX);
					if(!CommonUtil.isEmpty(content)) {
						CsvFileHandler csvHandler = new CsvFileHandler(content);
						csvHandler.setCommentStr("#");
						csvHandler.parse();
						CsvFileMappingHandler csvMappingHandler = new CsvFileMappingHandler(csvHandler);
						cfgTopBeanList = csvMappingHandler.mapBeans(CfgTopBean.class, new String[]{"bookId"});
					}
				}
			} catch(Throwable e) {
				cfgTopBeanList = null;
				LogUtil.e(TAG, "Get top config error.");
			}
		}

		return cfgTopBeanList;
	}

	@Override
	public ArrayList<CfgBookBean> getBookListConfig(CfgTotalItemBean cfgItem) {
		ArrayList<CfgBookBean> cfgBookList = null;
		if(cfgItem != null) {
			try {
				ServerInfoBean serverInfo = NetUtil.selectServer();
				if(serverInfo != null) {
					String bookListFileUrl = serverInfo.getServerPath() + serverInfo.getCfgFilePath() + cfgItem.getPath();
					LogUtil.d(TAG, "Book list file url : " + bookListFileUrl);
					String content = getUrlContentByRetry(bookListFileUrl, "UTF-8", Constants.RETRY_MAX);
					if(!CommonUtil.isEmpty(content)) {
						CsvFileHandler csvHandler = new CsvFileHandler(content);
						csvHandler.setCommentStr("#");
						csvHandler.parse();
						CsvFileMappingHandler csvMappingHandler = new CsvFileMappingHandler(csvHandler);
						// Eleven properties are filled per row, so a book entry carries its whole
						// listing data.
						cfgBookList = csvMappingHandler.mapBeans(CfgBookBean.class, new String[]{"bookId", "bookName", "author", "type", "year", "speaker", "updateTime", "bookStatus", "invalid", "explain", "imgUrl"});
					}
				}
			} catch(Throwable e) {
				cfgBookList = null;
				LogUtil.e(TAG, "Get book list config error.");
			}
		}

		return cfgBookList;
	}

	@Override
	public ArrayList<CfgBookItemBean> getBookItemConfig(String bookId) {
		ArrayList<CfgBookItemBean> cfgBookItemList = null;
		// A null or empty book id returns null without a request.
		if(!CommonUtil.isEmpty(bookId)) {
			try {
				ServerInfoBean serverInfo = NetUtil.selectServer();
				if(serverInfo != null) {
					// For example, book id "42" gives server path + config path + "/books/42.csv".
					String bookItemFileUrl = serverInfo.getServerPath() + serverInfo.getCfgFilePath() + "/books/" + bookId + ".csv";
					LogUtil.d(TAG, "Book item file url : " + bookItemFileUrl);
					String content = getUrlContentByRetry(bookItemFileUrl, "UTF-8", Constants.RETRY_MAX);
					if(!CommonUtil.isEmpty(content)) {
						CsvFileHandler csvHandler = new CsvFileHandler(content);
						csvHandler.setCommentStr("#");
						csvHandler.parse();
						CsvFileMappingHandler csvMappingHandler = new CsvFileMappingHandler(csvHandler);
						cfgBookItemList = csvMappingHandler.mapBeans(CfgBookItemBean.class, new String[]{"itemId", "displayName", "audioUrl"});
					}
				}
			} catch(Throwable e) {
				cfgBookItemList = null;
				LogUtil.e(TAG, "Get book items config error.");
			}
		}

		return cfgBookItemList;
	}
	
	
	// Fetches the url content, pausing one second before each retry.
	private String getUrlContentByRetry(String url, String encoding, int retryNum) {
		// Null is returned on bad parameters or when every attempt fails.
		String content = null;
		// retryNum counts total attempts, not extra ones after the first.
		if(CommonUtil.isEmpty(url) || CommonUtil.isEmpty(encoding) || retryNum <= 0) {
			LogUtil.w(TAG, "Param is error.");
		} else {
			int retryMax = retryNum;
			// Example with retryNum 3: attempts 1 and 2 fail, each followed by a wait of
			// Constants.RETRY_WAIT milliseconds, and attempt 3 succeeds and breaks out with its
			// content. If all three fail, the loop ends after a third wait with content still
			// null.
			while(retryMax > 0) {
				try {
					content = NetUtil.getUrlContent(url, encoding);
					break;
				} catch (GetUrlContentException e) {
					LogUtil.w(TAG, "Get content error. url : " + url);
					try {
						// An error during the wait is ignored, and the attempt is still counted.
						Thread.sleep(Constants.RETRY_WAIT);
					} catch (Throwable e1) {
					}
					retryMax = retryMax - 1;
				}
			}
		}
		
		return content;
	}

}
