/*
 * Plays a book's audio URL through a player chosen by BizFactory and gives bound clients control
 * through PlayerBinder. When playback fails, the player's class is recorded and the service asks
 * the factory again for the same URL, passing the grown list of used classes. Switching to another
 * URL clears that list. The binder and the error callback share mBookUrl, mListener, mAudioPlayer
 * and mUsedClassList.
 */
package com.briderix.tingshubao.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.biz.ifs.IUrlAudioPlayer;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.util.ArrayList;

/**
 * 听书宝播放Service
 */
public class TingShuBaoPlayerService extends BaseService implements
		IUrlAudioPlayer.MediaPlayerErrorListener {
	/** 播放器对象 */
	private IUrlAudioPlayer mAudioPlayer = null;
	/** 对外服务对象 */
	private PlayerBinder mPlayerBinder = null;
	/** 已使用过的播放器类 */
	private ArrayList<Class<?>> mUsedClassList = new ArrayList<Class<?>>();
	/** 播放状态监听器 */
	private IUrlAudioPlayer.MediaPlayerStatusListener mListener = null;
	/** 当前书籍连接地址 */
	private String mBookUrl = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Double-checked creation under the class lock hands every client the same binder
		// instance.
		if (mPlayerBinder == null) {
			synchronized (TingShuBaoPlayerService.class) {
				if (mPlayerBinder == null) {
					mPlayerBinder = new PlayerBinder();
				}
			}
		}
		return mPlayerBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtil.d(TAG, "onDestroy");

		try {
			if (mAudioPlayer != null) {
				LogUtil.d(TAG, "Release MediaPlayer.");
				// 释放播放组件资源
				mAudioPlayer.release();
				mAudioPlayer = null;
			}
			if (mUsedClassList != null) {
				mUsedClassList.clear();
				mUsedClassList = null;
			}
			mAudioPlayer = null;
			mPlayerBinder = null;
		} catch (final Throwable e) {
			LogUtil.e(TAG, "onDestroy", e);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.d(TAG, "onUnbind");
		return true;
	}

	/**
	 * player播放异常时插入异常的类名，重新寻找可用的player播放
	 */
	@Override
	public void onError() {
		LogUtil.w(TAG, "Player["
				+ (mAudioPlayer == null ? null : mAudioPlayer.getClass().getName())
				+ "] play failed.");
		// Each class is recorded once. Example: player class X fails on URL A, the list becomes
		// [X], and setMediaUrl(A) asks the factory again with that list.
		if (mAudioPlayer != null
				&& mUsedClassList.contains(mAudioPlayer.getClass()) == false) {
			mUsedClassList.add(mAudioPlayer.getClass());
		}
		if (mPlayerBinder != null) {
			mPlayerBinder.setMediaUrl(mBookUrl, mListener);
		}
	}

	/**
	 * 对外服务类
	 */
	public class PlayerBinder extends Binder {
		/**
		 * 设置播放进度
		 * 
		 * @param msec
		 *            进度值
		 */
		public void seekTo(int msec) {
			if (mAudioPlayer != null) {
				mAudioPlayer.seekTo(msec);
			}
		}

		/**
		 * 播放/暂停资源
		 */
		public void playPause() {
			if (mAudioPlayer != null) {
				if (mAudioPlayer.isPlaying() == true) {
					mAudioPlayer.pause();
				} else {
					mAudioPlayer.play();
				}
			} else if (mPlayerBinder != null) {
				// Without a player, play/pause rebuilds one for the last URL and listener, for
				// example after an earlier setMediaUrl found none.
				mPlayerBinder.setMediaUrl(mBookUrl, mListener);
			}
		}

		/**
		 * 停止播放
		 */
		public void stop() {
			if (mAudioPlayer != null) {
				mAudioPlayer.stop();
			}
		}

		/**
		 * 设置播放资源地址
		 * 
		 * @param url
		 *            资源地址
		 */
		public void setMediaUrl(String url,
				IUrlAudioPlayer.MediaPlayerStatusListener listener) {
			LogUtil.d(TAG, "setMediaUrl : " + url);

			// Only a change of URL resets the used classes; repeating the same URL, as onError
			// does, keeps them.
			if (mBookUrl != null && mBookUrl.equals(url) == false) {
				LogUtil.d(TAG, "Clear usedClassList.");
				mUsedClassList.clear();
			}

			mBookUrl = url;
			mListener = listener;

			// The transformed URL goes to the factory and the player, while mBookUrl keeps the
			// original for retries.
			String transUrl = NetUtil.transformUrl(url);
			// A previous player that still plays is stopped first, so its playback and caching
			// end with it; one already stopped is not stopped again.
			if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
			}
			mAudioPlayer = BizFactory
					.getIUrlAudioPlayer(transUrl, mUsedClassList);
			// When the factory finds no player, the listener gets onError and then onStoped, and
			// mAudioPlayer stays null.
			if (mAudioPlayer == null) {
				LogUtil.w(TAG, "No player can play the resource : " + url);
				if (listener != null) {
					listener.onError();
					listener.onStoped();
				}
			} else {
				mAudioPlayer.setMediaPlayerStatusListener(listener);
				// Registers the service itself, so playback errors come back to onError and
				// trigger the retry.
				mAudioPlayer.setMediaPlayerErrorListener(TingShuBaoPlayerService.this);
				mAudioPlayer.setUrl(transUrl);
			}
		}

		/**
		 * 当前是否正在播放
		 * 
		 * @return true:播放中，false:未播放
		 */
		public boolean isPlaying() {
			return mAudioPlayer == null ? false : mAudioPlayer.isPlaying();
		}
	}
}
