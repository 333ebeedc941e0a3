/*
 * Runs the audio download loop over the stored download queue and reports its progress as
 * broadcasts. When asked, run merges new database entries into the in-memory queue. It then picks
 * the first unfinished entry, loads its book and hands the chapter to a downloader chosen by audio
 * URL, with this object as listener. The listener callbacks update the database, drop finished or
 * failed entries, count retries and broadcast through doMessage. Volatile flags let other threads
 * stop the loop or request a refresh.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.biz.ifs.IUrlAudioDownloader;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.util.ArrayList;

public class AudioDownloaderProcessor extends BaseProcessor implements
		IUrlAudioDownloader.DownloadStatusListener {

	private CfgBookBean mBookBean = null;

	private ArrayList<DownloadItemBean> mDownloadQueue = null;
	private DownloadItemBean mCurrentDownloadItemBean = null;

	// 下载最多尝试次数
	private int mRetryMax = Constants.RETRY_MAX;

	// 已完成百分比
	private int mCompletePercent = 0;

	/**
	 * Downloader for the chapter in progress, kept so stop can halt it.
	 */
	private IUrlAudioDownloader downloader = null;

	// 是否刷新下载队列
	private volatile boolean refreshDownloadQueue = true;

	// 是否停止下载
	private volatile boolean stopFlg = false;

	// 上次发送消息的时间点
	private long sendMsgTime = 0;

	public AudioDownloaderProcessor(Context c, Intent it) {
		super(c, it);
		init();
		LogUtil.d(TAG, "new AudioDownloaderProcessor Object.");
	}

	/**
	 * Marks downloading as active in the session and broadcasts a status change as soon as the
	 * processor is built.
	 */
	private void init() {
		LogUtil.d(TAG, "init.");
		// 设置为最低优先级，使得其余线程比本线程优先得到执行
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

		// 正在下载标志
		Session.put("downloadingStatus", "");
		// 通知正在下载状态变化
		notifyStatusChanged();
	}

	/**
	 * Builds one broadcast with the current book and chapter, then adds the result extra chosen by
	 * msg.what; codes 0 to 5 each map to one extra, and any other code is only logged.
	 */
	private void doMessage(Message msg) {
		if (msg == null) {
			return;
		}

		Intent it = new Intent("requestDownloadAudioListData");
		it.putExtra("paramBookBean", mBookBean);
		if (mCurrentDownloadItemBean != null) {
			it.putExtra("paramBookItemBean",
					mCurrentDownloadItemBean.getBookItemBean());
		}

		switch (msg.what) {
		case 0:
			// 向主线程发送当前下载进度
			it.putExtra("rsltDownloadCompletePercent",
					mCompletePercent);
			LogUtil.d(TAG, "Send progress position.");
			sendBroadcast(it);
			break;
		case 1:
			// 下载完成
			it.putExtra("rsltDownloadCompleted", "");
			it.putExtra("rsltDownloadFilePath", msg.obj.toString());
			sendBroadcast(it);
			break;
		case 2:
			// 准备下载
			it.putExtra("rsltPrepareDownload", "");
			sendBroadcast(it);
			break;
		case 3:
			// 服务端或其他出错
			it.putExtra("rsltProcessError", "");
			sendBroadcast(it);
			break;
		case 4:
			// SDCARD满
			it.putExtra("rsltSdcardFill", "");
			sendBroadcast(it);
			break;
		case 5:
			// 下载进程状态变化（如启动或下载完或停止）
			it.putExtra("rsltDownloadProcessStatusChanged", "");
			sendBroadcast(it);
			break;
		default:
			LogUtil.w(TAG, "Massage what no match : " + msg.what);
			break;
		}
	}

	/**
	 * 刷新下载队列
	 */
	public void refreshQueue() {
		refreshDownloadQueue = true;
	}

	/**
	 * 刷新下载队列
	 */
	private void refreshDownloadQueue() {
		ArrayList<DownloadItemBean> downloadQueue = DBHandler.getInstance(
				mContext).getDownloadQueue(null);
		if (CommonUtil.isEmpty(mDownloadQueue)) {
			mDownloadQueue = downloadQueue;
		} else {
			for (DownloadItemBean newDownloadItemBean : downloadQueue) {
				if (newDownloadItemBean == null) {
					continue;
				}
				boolean existFlg = false;
				for (DownloadItemBean oldDownloadItemBean : mDownloadQueue) {
					if (oldDownloadItemBean == null) {
						continue;
					}
					if (newDownloadItemBean.getBookId().equals(
							oldDownloadItemBean.getBookId())
							&& newDownloadItemBean.getBookItemBean()
									.getItemId()
									.equals(oldDownloadItemBean
											.getBookItemBean().getItemId())) {
						existFlg = true;
						break;
					}
				}
				if (!existFlg) {
					inserIntoDownloadQueue(newDownloadItemBean);
				}
			}
		}
	}

	/**
	 * 根据下载次序号顺序插入下载队列中
	 */
	private void inserIntoDownloadQueue(DownloadItemBean newDownloadItemBean) {
		if (newDownloadItemBean == null || CommonUtil.isEmpty(mDownloadQueue)) {
			return;
		}

		// Places the entry before the first entry of the same book with a larger numeric chapter
		// id; index counts every entry, other books included, so it is the real list position. For
		// example, with the queue A1, B7, A3, A5, a new A4 goes to index 3, before A5. With no
		// larger id, or a non-numeric id, it is appended.
		int index = 0;
		try {
			int newItemId = Integer.parseInt(newDownloadItemBean
					.getBookItemBean().getItemId());
			int loopItemId = 0;
			boolean findFlg = false;
			for (DownloadItemBean downloadItemBean : mDownloadQueue) {
				if (downloadItemBean == null
						|| !downloadItemBean.getBookId().equals(
								newDownloadItemBean.getBookId())) {
					index++;
					continue;
				}

				loopItemId = Integer.parseInt(downloadItemBean
						.getBookItemBean().getItemId());
				if (newItemId < loopItemId) {
					mDownloadQueue.add(index, newDownloadItemBean);
					findFlg = true;
					break;
				}
				index++;
			}

			if (!findFlg) {
				mDownloadQueue.add(newDownloadItemBean);
			}
		} catch (Throwable th) {
			mDownloadQueue.add(newDownloadItemBean);
			LogUtil.e(TAG, "Insert download item order by id error", th);
		}
	}

	/**
	 * Each pass may refresh the queue and then downloads one chapter; the loop ends when stop sets
	 * the flag, when no entry is left or when anything is thrown.
	 */
	public void run() {
		try {
			DownloadItemBean needDownloadBean = null;
			CfgBookItemBean bookItemBean = null;
			while (!stopFlg) {
				// 刷新下载队列
				if (refreshDownloadQueue) {
					LogUtil.d(TAG, "refreshing download queue.");
					refreshDownloadQueue();
					// 重置刷新标志
					refreshDownloadQueue = false;
				}

				// 获取需要下载的文件的信息
				needDownloadBean = getNeedDownloadItemBean();
				if (needDownloadBean == null) {
					LogUtil.d(TAG, "No Book item need download.");
					stop();
					return;
				}

				// 是否变更了下载书的次序号
				if (mCurrentDownloadItemBean != null
						&& !mCurrentDownloadItemBean
								.getBookItemBean()
								.getItemId()
								.equals(needDownloadBean.getBookItemBean()
										.getItemId())) {
					// A different chapter gets a fresh retry count; the same chapter again after a
					// retryable error keeps its lowered count.
					mRetryMax = Constants.RETRY_MAX;
				}
				mCurrentDownloadItemBean = needDownloadBean;

				// 只获取一次书的信息
				if (mBookBean != null
						&& mBookBean.getBookId().equals(
								mCurrentDownloadItemBean.getBookId())) {
					// do nothing
				} else {

					LogUtil.d(TAG, "Get book bean info.");
					// The book bean is loaded only when the book changes, so consecutive chapters
					// of one book reuse it.
					mBookBean = DBHandler.getInstance(mContext)
							.getBookBeanById(
									mCurrentDownloadItemBean.getBookId());
				}

				bookItemBean = mCurrentDownloadItemBean.getBookItemBean();
				if (bookItemBean == null) {
					LogUtil.w(TAG, "Book item bean is empty.");
					// Taken out of the queue, so the next pass picks the next item.
					mDownloadQueue.remove(mCurrentDownloadItemBean);
					continue;
				}

				downloader = BizFactory.getIUrlAudioDownloader(bookItemBean
						.getAudioUrl());
				if (downloader == null) {
					LogUtil.d(TAG,
							"No downloader can download book item url : "
									+ bookItemBean.getAudioUrl());
					// Dropped from the queue, otherwise the next pass would select the same entry
					// again.
					mDownloadQueue.remove(mCurrentDownloadItemBean);
					continue;
				}

				downloader.setDownloadStatusListener(AudioDownloaderProcessor.this);

				// 开始下载
				downloader.download(mContext, mBookBean, bookItemBean);
			}
		} catch (Throwable th) {
			// Any exception ends the whole run, halting the downloader and clearing the session
			// flag.
			stop();
			LogUtil.e(TAG, "AudioDownloader error.", th);
		}
	}

	/**
	 * 停止下载
	 */
	public void stop() {
		// The volatile flag ends the run loop at its next check and is also what needStop returns.
		if (downloader != null) {
			downloader.stop();
		}
		// 设置停止标志
		stopFlg = true;
		// 移除正在下载标志
		Session.remove("downloadingStatus");

		// 通知正在下载状态变化
		notifyStatusChanged();
	}

	private void notifyStatusChanged() {
		// 通知正在下载状态变化
		Message msg = Message.obtain();
		msg.what = 5;
		doMessage(msg);
	}

	/**
	 * Returns the first non-null entry whose status is not completed, or null when there is none.
	 */
	private DownloadItemBean getNeedDownloadItemBean() {
		if (CommonUtil.isEmpty(mDownloadQueue)) {
			LogUtil.w(TAG, "mDownloadQueue is empty.");
			return null;
		}

		for (DownloadItemBean downloadItemBean : mDownloadQueue) {
			if (downloadItemBean == null) {
				continue;
			}

			// 跳过已下载完成的条目
			if (downloadItemBean.getStatus() == Constants.DOWNLOAD_COMPLETED) {
				continue;
			}

			return downloadItemBean;
		}
		return null;
	}

	public ArrayList<DownloadItemBean> getDownloadQueue() {
		return this.mDownloadQueue;
	}

	/**
	 * The prepare broadcast goes out only while the retry count is full, that is, on a chapter's
	 * first attempt; resetting the count here would make every retry look like a first attempt and
	 * undo the limit.
	 */
	@Override
	public void onPrepare() {
		LogUtil.d(TAG, "onPrepare");
		// 此处不能初始化mRetryMax
		// 准备下载的百分比
		mCompletePercent = 0;

		// 只有第一次开始下载时才发消息
		if (mRetryMax == Constants.RETRY_MAX) {
			Message msg = new Message();
			msg.what = 2;
			doMessage(msg);
		}
	}

	@Override
	public final void onDownloadComplete(String path) {
		// Marks the chapter completed in the database, broadcasts the path and removes the entry,
		// so the next pass picks the following one.
		LogUtil.d(TAG, "onDownloadComplete");
		// 更新下载状态
		DBHandler.getInstance(mContext).updateDownloadStatus(
				mBookBean, mCurrentDownloadItemBean.getBookItemBean(),
				Constants.DOWNLOAD_COMPLETED);

		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = path;
		doMessage(msg);

		// 更新下载队列中的状态
		if (!CommonUtil.isEmpty(mDownloadQueue)
				&& mCurrentDownloadItemBean != null) {
			mDownloadQueue.remove(mCurrentDownloadItemBean);
		}
	}

	@Override
	public final void onUpdateProgress(int persent) {
		if (persent == mCompletePercent) {
			return;
		}

		// 如果与上一次发送消息的时间间隔小于2秒则不发送信息
		mCompletePercent = persent;

		// The latest percent is always stored, but it is broadcast at most once per 2000 ms: with
		// the last send at 10000 and a call at 11500, 11500 - 2000 = 9500 is below 10000, so
		// nothing is sent.
		long current = System.currentTimeMillis();
		if ((current - 2000L) < sendMsgTime) {
			return;
		}

		sendMsgTime = current;

		Message msg = new Message();
		msg.what = 0;
		doMessage(msg);
	}

	@Override
	public final void onError(int errNo) {
		LogUtil.d(TAG, "onError");
		// Timeouts and unknown errors are retried: each error lowers the count by one, and while
		// it stays above zero the thread sleeps RETRY_WAIT. At zero the chapter is marked failed,
		// broadcast as an error and dropped, and the count is reset for the next chapter.
		if (errNo == Constants.ERR_SOCKET_TIME_OUT
				|| errNo == Constants.ERR_UNKNOW) {

			mRetryMax--;
			if (mRetryMax > 0) {
				LogUtil.w(TAG, "onError, retry now. mRetryMax : " + mRetryMax);

				try {
					LogUtil.d(TAG, "Sleep 1000 millsec.");
					Thread.sleep(Constants.RETRY_WAIT);
				} catch (Throwable ig) {
				}
				// 重新开始下载: the run loop takes the same item again once download returns.

			} else {
				LogUtil.d(TAG, "Retry > 3, not retry again.");
				// 更新下载状态
				DBHandler.getInstance(mContext).updateDownloadStatus(
						mBookBean, mCurrentDownloadItemBean.getBookItemBean(),
						Constants.DOWNLOAD_ERROR);

				// Message消息
				Message msg = new Message();
				msg.what = 3;
				doMessage(msg);

				// 更新下载队列中的状态
				if (!CommonUtil.isEmpty(mDownloadQueue)
						&& mCurrentDownloadItemBean != null) {
					mDownloadQueue.remove(mCurrentDownloadItemBean);
				}

				// 重置重试次数的初值
				mRetryMax = Constants.RETRY_MAX;
			}
		} else if (errNo == Constants.ERR_PARAM_WRONG) {

			// 参数错误，停止下载
			LogUtil.w(TAG, "Download param is wrong.");
			// 终止进程
			stop();
		} else if (errNo == Constants.ERR_SDCARD_FILL) {
			// stop runs first, so the code-4 broadcast follows the status-change broadcast that
			// stop sends.
			LogUtil.d(TAG, "Sdcard is fill.");
			// 发送停止命令
			stop();
			// 发送消息
			Message msg = new Message();
			msg.what = 4;
			doMessage(msg);

		} else {
			// do nothing
		}
	}

	@Override
	public boolean needStop() {
		return stopFlg;
	}

	/**
	 * 获取正在下载的对象
	 */
	public DownloadItemBean getDownloadItemBean() {
		return mCurrentDownloadItemBean;
	}
}
