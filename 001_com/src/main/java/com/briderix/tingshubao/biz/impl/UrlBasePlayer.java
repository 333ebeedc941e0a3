/*
 * Shares one static MediaPlayer, and one pair of status and error listeners, among every subclass
 * instance, and turns the player's callbacks into calls on those listeners. Subclasses call
 * initPlayer before each new data source; it creates the player if needed, registers the calling
 * instance for every callback and resets the player. play, stop, pause and seekTo act on the
 * shared player. A dead media server makes it release the player and build a new one.
 */
package com.briderix.tingshubao.biz.impl;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;

import com.briderix.tingshubao.biz.ifs.IUrlAudioPlayer;
import com.briderix.tingshubao.utils.LogUtil;

public abstract class UrlBasePlayer implements IUrlAudioPlayer,
		OnBufferingUpdateListener, OnPreparedListener, OnCompletionListener,
		OnErrorListener, OnInfoListener, OnSeekCompleteListener {

	protected static final String TAG = "UrlBasePlayer";

	/**
	 * Because this is static, whichever instance last ran initPlayer receives the callbacks.
	 * release sets it to null, and the next initPlayer creates a new player.
	 */
	protected static MediaPlayer mMediaPlayer = null;

	protected static IUrlAudioPlayer.MediaPlayerStatusListener mMediaPlayerStatusListener = null;

	protected static IUrlAudioPlayer.MediaPlayerErrorListener mMediaPlayerErrorListener = null;

	protected void initPlayer() {
		if (mMediaPlayer == null) {
			synchronized (UrlBasePlayer.class) {
				if (mMediaPlayer == null) {
					mMediaPlayer = new MediaPlayer();

					LogUtil.d(TAG, "Created a media player object.");
				}
			}
		}

		// Registering on every call moves all callbacks to the calling instance, even when the
		// player already existed.
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);

		// reset returns the player to the idle state, so a caller must set a data source and
		// prepare before calling start.
		mMediaPlayer.reset();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置播放音频流类型
	}

	public void play() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();

			if (mMediaPlayerStatusListener != null) {
				mMediaPlayerStatusListener.onPlay();
			}
		}
	}

	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();

			if (mMediaPlayerStatusListener != null) {
				mMediaPlayerStatusListener.onStoped();
			}
		}
	}

	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();

			if (mMediaPlayerStatusListener != null) {
				mMediaPlayerStatusListener.onPaused();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// 准备后自动播放
		if (mp != null) {
			mp.start();
		}

		if (mMediaPlayerStatusListener != null) {
			mMediaPlayerStatusListener.onPrepared();

			mMediaPlayerStatusListener.onPlay();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mMediaPlayerStatusListener != null && mMediaPlayer != null) {
			mMediaPlayerStatusListener.onBufferingUpdate(mMediaPlayer
					.getCurrentPosition(), percent, mMediaPlayer.getDuration());
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		LogUtil.w(TAG, "Info what : " + what + ", extra : " + extra);

		// Returning false leaves the info event marked as not handled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtil.w(TAG, "Error what : " + what + ", extra : " + extra
				+ ", class : " + this.getClass().getSimpleName());

		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			// 服务器中断后,释放再重新初始化
			this.release();
			// This must come after release, because release nulls the static field and this call
			// then creates a fresh player.
			this.initPlayer();

			LogUtil.w(TAG, "Media Server is died, release and init player.");
		} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
				&& mMediaPlayerErrorListener != null) {
			LogUtil.d(TAG, "Invoke error listener.");

			mMediaPlayerErrorListener.onError();
		}

		// Returning true marks the error as handled, so the MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	public boolean isPlaying() {
		boolean status = false;

		if (mMediaPlayer != null) {
			status = mMediaPlayer.isPlaying();
		}

		return status;
	}

	public void seekTo(int milliseconds) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(milliseconds);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		if (mMediaPlayerStatusListener != null) {
			mMediaPlayerStatusListener.onCompletion();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		LogUtil.d(TAG, "onSeekComplete");

		if (mMediaPlayerStatusListener != null) {
			mMediaPlayerStatusListener.onSeekComplete(mp.getCurrentPosition());
		}
	}

	public void setMediaPlayerStatusListener(
			IUrlAudioPlayer.MediaPlayerStatusListener listener) {
		mMediaPlayerStatusListener = listener;
	}

	public void setMediaPlayerErrorListener(
			IUrlAudioPlayer.MediaPlayerErrorListener listener) {
		mMediaPlayerErrorListener = listener;
	}

	/**
	 * This is final, so subclasses cannot override it. Afterwards play, stop and pause do nothing
	 * until initPlayer runs again.
	 */
	public final void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;

			LogUtil.d(TAG, "Release MediaPlayer.");
		}
	}
}
