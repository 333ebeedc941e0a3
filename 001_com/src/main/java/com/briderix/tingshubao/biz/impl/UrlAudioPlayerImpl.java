/*
 * Plays a short audio URL by passing it straight to the shared MediaPlayer, which streams it
 * without a local cache. setUrl encodes the URL, resets the player through initPlayer and prepares
 * it asynchronously, so playback starts in the base class's onPrepared. Anything that is not an
 * http URL goes to the error listener.
 */
package com.briderix.tingshubao.biz.impl;

import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

/**
 * 直接播放URL连接音频文件媒体,
 * 如果播放过程中媒体服务器停止,释放并且重新初始化MediaPlayer
 * {@link android.media.MediaPlayer}
 * 用于播放小文件。
 */
public final class UrlAudioPlayerImpl extends UrlBasePlayer {

	private static final String TAG = "UrlAudioPlayerImpl";

	public UrlAudioPlayerImpl() {
		try {
			initPlayer();
		} catch (Throwable e) {
			LogUtil.e(TAG, "Init player error.", e);
		}
	}

	/**
	 * {@link android.media.MediaPlayer#setDataSource(String path)}
	 */
	@Override
	public void setUrl(String url) {
		LogUtil.d(TAG, "url : " + url);

		try {
			if (url.startsWith("http://")) {
				String encodeUrl = NetUtil.encode(url, "UTF-8");

				LogUtil.d(TAG, "Encoded url : " + encodeUrl);

				initPlayer();

				mMediaPlayer.setDataSource(encodeUrl);
				mMediaPlayer.prepareAsync();

				if (mMediaPlayerStatusListener != null) {
					mMediaPlayerStatusListener.onStoped();
					
					mMediaPlayerStatusListener.onPrepare();
				}
			} else {
				LogUtil.w(TAG, "Protocol is wrong.");
				
				if (mMediaPlayerErrorListener != null) {
					mMediaPlayerErrorListener.onError();
				}
			}
		} catch (Throwable e) {
			LogUtil.e(TAG, "Set url error.", e);
		}

	}
}
