/*
 * Dispatches each start command to background tasks on a cached thread pool created in onCreate
 * and shut down in onDestroy. The request kind comes from which extra the intent carries, and the
 * first match in a fixed order picks one processor. A config update request starts three
 * independent tasks at once. A record-click extra is checked separately, so it can ride along with
 * any other request.
 */
package com.briderix.tingshubao.service;

import android.content.Intent;
import android.os.IBinder;

import com.briderix.tingshubao.process.GetBookCategoryProcessor;
import com.briderix.tingshubao.process.GetBookItemListProcessor;
import com.briderix.tingshubao.process.GetBookListProcessor;
import com.briderix.tingshubao.process.GetDownloadListProcessor;
import com.briderix.tingshubao.process.GetDownloadedBookItemListProcessor;
import com.briderix.tingshubao.process.GetTopListProcessor;
import com.briderix.tingshubao.process.ImageDownloadProcessor;
import com.briderix.tingshubao.process.RecordBookClickProcessor;
import com.briderix.tingshubao.process.SearchBookProcessor;
import com.briderix.tingshubao.process.SendFeedbackProcessor;
import com.briderix.tingshubao.process.UpdateConfigProcessor;
import com.briderix.tingshubao.process.UploadAlreadyRegistedGcmId;
import com.briderix.tingshubao.process.UploadDeviceInfoProcessor;
import com.briderix.tingshubao.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 听书宝程序Service
 */
public class TingShuBaoProcService extends BaseService {
	/** 处理线程池 */
	private ExecutorService es = null;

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

		try {
			if (es != null) {
				// shutdown accepts no new tasks but lets queued and running ones finish, and es is
				// then cleared.
				es.shutdown();
				es = null;
			}
		} catch (final Throwable e) {
			LogUtil.e(TAG, "onDestroy", e);
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// A cached pool creates threads on demand and reuses idle ones, so several requests can
		// run at once.
		es = Executors.newCachedThreadPool();
	}

	/**
	 * 处理接收到的消息
	 * 
	 * @param intent
	 *            所接收到的Intent
	 */
	private void procIntent(final Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			// The three tasks run concurrently with no order between them, so the device upload
			// and the image download do not wait for the config update.
			if (intent.hasExtra("requestUpdateConfigData") == true) {
				// 开启更新配置信息线程
				es.execute(new UpdateConfigProcessor(this, intent));
				// 上传设备信息处理线程
				es.execute(new UploadDeviceInfoProcessor(this, intent));
				// 图片下载线程
				es.execute(new ImageDownloadProcessor(this, intent));
			} else if (intent.hasExtra("requestBookCategoryData") == true) {
				es.execute(new GetBookCategoryProcessor(this, intent));
			} else if (intent.hasExtra("requestBookListData") == true) {
				es.execute(new GetBookListProcessor(this, intent));
			} else if (intent.hasExtra("requestBookItemListData") == true) {
				es.execute(new GetBookItemListProcessor(this, intent));
			} else if (intent.hasExtra("requestTopListData") == true) {
				es.execute(new GetTopListProcessor(this, intent));
			} else if (intent.hasExtra("requestGetDownloadListData") == true) {
				es.execute(new GetDownloadListProcessor(this, intent));
			} else if (intent.hasExtra("requestGetDownloadBookItemList") == true) {
				es.execute(new GetDownloadedBookItemListProcessor(this, intent));
			} else if (intent.hasExtra("requestSearchBook") == true) {
				es.execute(new SearchBookProcessor(this, intent));
			} else if (intent.hasExtra("requestUploadRegistedGcmId") == true) {
				es.execute(new UploadAlreadyRegistedGcmId(this, intent));
			} else if (intent.hasExtra("requestSendFeedback") == true) {
				es.execute(new SendFeedbackProcessor(this, intent));
			}
			// A separate if: an intent with both requestSearchBook and requestRecordClickedBookId
			// runs SearchBookProcessor and RecordBookClickProcessor.
			if (intent.hasExtra("requestRecordClickedBookId") == true) {
				es.execute(new RecordBookClickProcessor(this, intent));
			}
		}
	}
}
