/*
 * Base for the app's services. Each instance listens for the requestFinishService broadcast from
 * onCreate until onDestroy and stops itself when it arrives. It also rejects plain sendBroadcast
 * calls, so every broadcast sent through a service must carry the fromBaseProcess extra.
 */
package com.briderix.tingshubao.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;

public abstract class BaseService extends Service {
	/**
	 * Simple name of the concrete subclass, so log lines name the actual service.
	 */
	protected final String TAG = getClass().getSimpleName();

	private FinishServiceBroadcastReceiver mBroadcastReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// 注册终止Service通知广播
		final IntentFilter itf = new IntentFilter("requestFinishService");
		mBroadcastReceiver = new FinishServiceBroadcastReceiver();
		registerReceiver(mBroadcastReceiver, itf);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The null check and reset keep a repeated onDestroy from unregistering the receiver
		// twice.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}

	}

	@Override
	public void sendBroadcast(Intent intent) {
		// A null intent goes through to the platform; only intents lacking the marker extra are
		// refused here.
		if (intent != null && intent.hasExtra("fromBaseProcess") == false) {
			throw new RuntimeException(
					"Please use BaseProcess.sendBroadcast to send broadcast!");
		}
		super.sendBroadcast(intent);
	}

	private class FinishServiceBroadcastReceiver extends BaseBroadcastReceiver {
		FinishServiceBroadcastReceiver() {
			setCheckToken(false);
		}

		@Override
		protected void onReceived(Context context, Intent intent) {
			try {
				stopSelf();
			} catch (final Throwable e) {
				LogUtil.e(TAG, "onReceived", e);
			}
		}

	}
}
