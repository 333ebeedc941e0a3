/*
 * Runs audio downloads on one background thread and book deletions on threads of their own, driven
 * by start commands. procIntent is synchronized on the service and chooses by extra. A download
 * request reuses or replaces the AudioDownloaderProcessor and starts a thread only when none is
 * alive. A stop request ends the current processor and thread, and a delete request stops
 * downloads before deleting. onDestroy stops downloads the same way.
 */
package com.briderix.tingshubao.service;

import android.content.Intent;
import android.os.IBinder;

import com.briderix.tingshubao.process.AudioDownloaderProcessor;
import com.briderix.tingshubao.process.DeleteDownloadBookProcessor;
import com.briderix.tingshubao.utils.LogUtil;

/**
 * 听书宝下载Service
 */
public class TingShuBaoDownloadService extends BaseService {
	/** 音频下载处理线程对象 */
	private AudioDownloaderProcessor mDownloaderProcessor = null;

	/** 下载处理线程 */
	private Thread mPrcessorThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		procIntent(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtil.d(TAG, "onDestroy");

		stopDownload();
	}

	/**
	 * 停止当前下载
	 */
	private void stopDownload() {
		try {
			// Both references are cleared so the next download request builds a fresh processor
			// and thread; interrupt only signals the thread, which may still be finishing.
			if (mDownloaderProcessor != null) {
				mDownloaderProcessor.stop();
				mDownloaderProcessor = null;
			}
			if (mPrcessorThread != null) {
				mPrcessorThread.interrupt();
				mPrcessorThread = null;
			}
		} catch (final Throwable e) {
			LogUtil.e(TAG, "onDestroy", e);
		}
	}

	/**
	 * 初始化
	 */
	private void init() {

	}

	/**
	 * 处理接收到的消息
	 * 
	 * @param intent
	 *            所接收到的Intent
	 */
	private synchronized void procIntent(final Intent intent) {
		// 系统重启Service时Intent可能为null
		if (intent == null) {
			return;
		}
		if (intent.hasExtra("requestDownloadAudioListData") == true) {
			// A processor that stopped by itself (queue done, card full) never runs again.
			if (mDownloaderProcessor == null || mDownloaderProcessor.needStop()) {
				// 初始化下载处理线程对象
				mDownloaderProcessor = new AudioDownloaderProcessor(this,
						intent);
				// A thread still ending belongs to the stopped processor.
				mPrcessorThread = null;
			}
			// 刷新下载队列
			mDownloaderProcessor.refreshQueue();

			// Example: two download requests in a row refresh the same processor's queue, and only
			// the first starts a thread while that thread is still alive.
			if (mPrcessorThread != null && mPrcessorThread.isAlive() == true) {
				LogUtil.d(TAG, "Download thread need not start again.");
			} else {
				LogUtil.d(TAG, "Download thread will start.");
				// 启动线程
				mPrcessorThread = new Thread(mDownloaderProcessor);
				mPrcessorThread.start();
			}
		} else if (intent.hasExtra("requestStopDownload") == true) {
			stopDownload();
		} else if (intent.hasExtra("requestDeleteBook") == true) {
			// 停止正在进行的所有下载
			stopDownload();
			// Each delete runs on a new thread outside any pool, after downloads have been
			// stopped.
			final Thread deleteBookThread = new Thread(
					new DeleteDownloadBookProcessor(this, intent));
			// 执行删除
			deleteBookThread.start();
		} else {
			LogUtil.w(TAG, "Not declared request.");
		}
	}
}
