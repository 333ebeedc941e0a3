/*
 * Deletes a downloaded book, or one chapter of it, on a background thread. It removes the database
 * records, then deletes the audio files on disk, and ends with one success or error broadcast.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class DeleteDownloadBookProcessor extends BaseProcessor {

	// 删除Book的Id
	private String bookId = "";
	
	// 是否停止删除
	private volatile boolean stopDelete = false; 
	
	public DeleteDownloadBookProcessor(Context c, Intent it) {
		super(c, it);
	}

	public String getDeletingBookId() {

		// Set from the request only when run starts, so it is empty before then.
		return this.bookId;
	}

	public void stopDelete() {
		stopDelete = true;
	}

	public void run() {
		Intent it = new Intent("requestDeleteBook");
		try {
			bookId = mIntent.getStringExtra("paramDeleteBookId");
			// An empty bookItemId selects the whole book. The queue is read before the records are
			// deleted, because the file paths come from those entries.
			String bookItemId = mIntent.getStringExtra("paramDeleteBookItemId");
			// 获取书的信息
			CfgBookBean bookBean = DBHandler.getInstance(mContext)
					.getBookBeanById(bookId);

			// 获取下载队列
			ArrayList<DownloadItemBean> downloadQueue = DBHandler.getInstance(
					mContext).getDownloadQueue(bookBean);

			// 删除书对应记录
			DBHandler.getInstance(mContext).deleteDownloadedAudio(bookId,
					bookItemId);

			// 删除下载文件
			if (CommonUtil.isEmpty(downloadQueue)) {
				// Nothing is left to delete, which is a success.
				it.putExtra("rsltProcessSuccess", "");
				// The finally block still sends the broadcast on this early return.
				return;
			}
			for (DownloadItemBean downloadItemBean : downloadQueue) {
				if (downloadItemBean == null) {
					continue;
				}

				// 停止删除
				if (stopDelete) {
					// A stop request leaves the remaining files in place but still reports
					// success.
					break;
				}

				// 删除指定某一本
				if (!CommonUtil.isEmpty(bookItemId)
						&& !downloadItemBean.getBookItemBean().getItemId()
								.equals(bookItemId)) {
					continue;
				}

				String filePath = downloadItemBean.getFilePath();
				if (CommonUtil.isEmpty(filePath)) {
					continue;
				}

				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}

				if (!CommonUtil.isEmpty(bookItemId)
						&& downloadItemBean.getBookItemBean().getItemId()
								.equals(bookItemId)) {
					// In single-chapter mode the loop ends after the first matching entry.
					break;
				}
			}

			it.putExtra("rsltProcessSuccess", "");
		} catch (Throwable th) {
			it.putExtra("rsltProcessError", "");
			LogUtil.e(TAG, "Delete book error.", th);
		} finally {
			sendBroadcast(it);
		}
	}
}
