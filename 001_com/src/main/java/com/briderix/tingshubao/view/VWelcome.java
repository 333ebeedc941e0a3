/*
 * Start-up screen that records run state and screen metrics in Session, shows a downloaded
 * background image if one exists and registers the alarm. It then asks the background service to
 * refresh configuration and waits for its broadcasts. Progress broadcasts only change the message
 * text. Any other broadcast, or an exception during onCreate, leads to VMain through openMain,
 * whose flag makes only the first call start it. The receiver registered in init is unregistered
 * in release.
 */
package com.briderix.tingshubao.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.IntentKeyConst;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.common.BaseActivity;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;

import java.io.File;

/**
 * 启动画面：更新配置信息，显示进度，完成后进入主画面
 */
public class VWelcome extends BaseActivity {

	private TextView mWelcomeMsg = null;

	private UpdateConfigBroadcastReceiver mUpdateConfigReceiver = null;

	/**
	 * 是否已进入主画面（只进入一次）
	 */
	private boolean mMainOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.welcome);
			init();
		} catch (Throwable th) {
			LogUtil.e(TAG, "onCreate exception.", th);
			CommonUtil.showToastShort(this, R.string.onCreateErr);
			// The tabs read the local database, so the app goes on without the update.
			openMain();
		}
	}

	/**
	 * <pre>
	 * 1，保存运行状态和屏幕信息
	 * 2，显示背景图片
	 * 3，注册闹钟
	 * 4，注册广播接收器，启动服务更新配置信息
	 * </pre>
	 */
	private void init() {
		// Boxed on the way in: the density is stored as a Float and the width as an Integer, and
		// readers must cast accordingly.
		Session.put(Constants.SESSION_KEY_APP_RUN_STATUS, Constants.APP_RUNNING);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Session.put(Constants.SESSION_KEY_SCREEN_DENSITY, dm.density);
		Session.put(Constants.SESSION_KEY_SCREEN_WIDTH, dm.widthPixels);

		mWelcomeMsg = (TextView) findViewById(R.id.welcomeMsg);

		showBackground();

		// A failing alarm registration is only logged, so the configuration update still starts.
		try {
			CommonUtil.registAlarm();
		} catch (Throwable th) {
			LogUtil.e(TAG, "registAlarm error.", th);
		}

		// Registered before the service starts, so no result can come before anyone listens.
		mUpdateConfigReceiver = new UpdateConfigBroadcastReceiver();
		registerReceiver(mUpdateConfigReceiver, new IntentFilter(IntentKeyConst.REQUEST_UPDATE_CONFIG_DATA));

		// BaseActivity.startService adds the token the processors and the receiver need.
		Intent it = new Intent(Constants.SERVICE_PROCESS);
		it.putExtra(IntentKeyConst.REQUEST_UPDATE_CONFIG_DATA, "");
		startService(it);
	}

	/**
	 * 有下载的背景图片时，替换anim_welcome中loading_bg层的默认图片
	 */
	private void showBackground() {
		// getFileStreamPath resolves the name inside the app's private files directory. A missing
		// or undecodable file leaves bitmap null, and the layout's default image stays.
		File imgFile = getFileStreamPath(Constants.FILE_LOADING_BACK_IMG);
		Bitmap bitmap = imgFile.exists() ? BitmapFactory.decodeFile(imgFile.getPath()) : null;
		if (bitmap != null) {
			ImageView background = (ImageView) findViewById(R.id.background);
			// mutate() gives this view its own drawable state, so swapping a layer does not change
			// other users of the same resource. If the drawable is not a LayerDrawable, the cast
			// throws and onCreate's catch goes straight to the main screen.
			LayerDrawable layers = (LayerDrawable) background.getDrawable().mutate();
			layers.setDrawableByLayerId(R.id.loading_bg, new BitmapDrawable(getResources(), bitmap));
			layers.invalidateSelf();
		}
	}

	/**
	 * 进入主画面并关闭本画面
	 */
	private void openMain() {
		// Called both from onCreate's failure path and from every final broadcast. A second call
		// returns here, so VMain is not started twice.
		if (mMainOpened) {
			return;
		}
		mMainOpened = true;
		startActivity(new Intent(this, VMain.class));
		finish();
	}

	/**
	 * 资源释放
	 */
	@Override
	public void release() {
		// The null check lets release run again, or after init failed before registering, without
		// unregisterReceiver throwing IllegalArgumentException.
		if (mUpdateConfigReceiver != null) {
			unregisterReceiver(mUpdateConfigReceiver);
			mUpdateConfigReceiver = null;
		}
		LogUtil.d(TAG, "do release");
	}

	/**
	 * <pre>
	 * 配置信息更新的广播接收器
	 * 带""键的是进度消息（字符串ID），不带的是最终结果
	 * </pre>
	 */
	private class UpdateConfigBroadcastReceiver extends BaseBroadcastReceiver {

		@Override
		protected void onReceived(Context context, Intent intent) {
			// A progress intent carries a string resource id. The default 0, returned when the
			// value is missing or is not an int, is ignored. mWelcomeMsg is also null if init
			// failed before findViewById.
			if (intent.hasExtra(IntentKeyConst.RSLT_UPDATE_CONFIG_STATUS_MSG)) {
				int msgId = intent.getIntExtra(IntentKeyConst.RSLT_UPDATE_CONFIG_STATUS_MSG, 0);
				if (msgId != 0 && mWelcomeMsg != null) {
					mWelcomeMsg.setText(msgId);
				}
				return;
			}

			try {
				// Checked in this order: update available, then error, then success. An intent
				// carrying several of these keys is handled by the first one that matches.
				if (intent.hasExtra(IntentKeyConst.RSLT_APK_NEED_UPDATE)) {
					// VTabHome offers the update and hands this bundle to VAutoUpdate.
					Session.put(Constants.SESSION_KEY_NEED_UPDATE, intent.getExtras());
				} else if (intent.hasExtra(IntentKeyConst.RSLT_PROCESS_ERROR)) {
					String errType = intent.getStringExtra(IntentKeyConst.RSLT_PROCESS_ERROR);
					LogUtil.w(TAG, "Update config error : " + errType);
					int msgId;
					// Example: an error of CFG_BOOK_LIST_FILE_KEY gives getBookListErr even when
					// offline. Only unnamed error types check connectivity before falling back to
					// updateInfoGetErr.
					if (Constants.CFG_TOP_FILE_KEY.equals(errType)) {
						msgId = R.string.getTopListErr;
					} else if (Constants.CFG_BOOK_LIST_FILE_KEY.equals(errType)) {
						msgId = R.string.getBookListErr;
					} else if (!CommonUtil.isConnectInternet(VWelcome.this)) {
						msgId = R.string.noInternet;
					} else {
						msgId = R.string.updateInfoGetErr;
					}
					CommonUtil.showToastLong(VWelcome.this, msgId);
				} else if (!intent.hasExtra(IntentKeyConst.RSLT_PROCESS_SUCCESS)) {
					LogUtil.w(TAG, "Update config ended without result.");
				}
			} catch (Throwable th) {
				LogUtil.e(TAG, "onReceived exception.", th);
			} finally {
				// The tabs read the local database, so every result leads to the main screen.
				openMain();
			}
		}
	}
}
