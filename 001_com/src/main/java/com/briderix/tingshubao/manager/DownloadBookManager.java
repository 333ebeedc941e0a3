/*
 * Front end to the download service, held as one shared instance. It filters out chapters already
 * queued for a book and writes the chosen chapters to the database as download entries. It also
 * sends command intents to the service action to start downloading, stop it or delete a book.
 */
package com.briderix.tingshubao.manager;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.util.ArrayList;

public class DownloadBookManager extends BaseManager {

	private static DownloadBookManager me = null;

	private DownloadBookManager(Context context) {
		mContext = context;
	}

	/**
	 * Double-checked lazy creation; the context given on the first call is the one kept for all
	 * later calls.
	 */
	public static DownloadBookManager getInstance(Context context) {
		if (me == null) {
			synchronized (DownloadBookManager.class) {
				if (me == null) {
					me = new DownloadBookManager(context);
				}
			}
		}
		return me;
	}

	/**
	 * Returns a copy of the chapter list minus chapters of the same book already in the stored
	 * download queue, or null when the book is null or the list is empty. For example, chapters 1,
	 * 2 and 3 with chapter 2 queued give 1 and 3.
	 */
	public ArrayList<CfgBookItemBean> getBookNotDownloadYetItemList(CfgBookBean bookBean,
			ArrayList<CfgBookItemBean> bookItemList) {
		ArrayList<CfgBookItemBean> list = null;
		if (bookBean == null || CommonUtil.isEmpty(bookItemList)) {
			return list;
		}

		list = new ArrayList<CfgBookItemBean>(bookItemList);

		// 查询下载列表中同一本书的已下载和正在下载的条目
		ArrayList<DownloadItemBean> downloadQueue = DBHandler.getInstance(
				mContext).getDownloadQueue(bookBean);
		if (CommonUtil.isEmpty(downloadQueue)) {
			return list;
		}

		// Loops over the caller's list while removing from the copy, so a removal never disturbs
		// the iteration.
		for (CfgBookItemBean bookItemBean : bookItemList) {
			if (bookItemBean == null) {
				continue;
			}
			for (DownloadItemBean downloadItemBean : downloadQueue) {
				if (bookBean.getBookId().equals(downloadItemBean.getBookId())
						&& bookItemBean.getItemId().equals(
								downloadItemBean.getBookItemBean().getItemId())) {
					list.remove(bookItemBean);
					break;
				}
			}
		}
		return list;
	}

	public void download(CfgBookBean bookBean,
			ArrayList<CfgBookItemBean> selectBookItemList) {
		try {
			if (bookBean != null && !CommonUtil.isEmpty(selectBookItemList)) {
				// 生成下载列表
				DBHandler.getInstance(mContext).insertDownloadedAudioPath(
						bookBean, selectBookItemList);
				Session.put("downloadListChanged", "");
			}

			// ***********************************************/
			// 开始下载
			// ***********************************************/
			Intent it = new Intent("com.briderix.tingshubao.service.download");
			// The start request is sent even when nothing was inserted, so a call with no book
			// still asks the service to work on the stored queue.
			it.putExtra("requestDownloadAudioListData", "");
			mContext.startService(it);
		} catch (Throwable th) {
			LogUtil.e(TAG, "download error.", th);
		}
	}

	public void stop() {
		Intent it = new Intent("com.briderix.tingshubao.service.download");
		it.putExtra("requestStopDownload", "");
		mContext.startService(it);
	}

	/**
	 * An empty or null bookItemId asks the service to delete the whole book rather than one
	 * chapter.
	 */
	public void deleteBook(String bookId, String bookItemId) {
		Intent it = new Intent("com.briderix.tingshubao.service.download");
		it.putExtra("requestDeleteBook", "");
		it.putExtra("paramDeleteBookId", bookId);
		it.putExtra("paramDeleteBookItemId", bookItemId);
		mContext.startService(it);
	}
}
