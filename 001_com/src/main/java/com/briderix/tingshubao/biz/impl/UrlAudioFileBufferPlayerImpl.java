package com.briderix.tingshubao.biz.impl;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.biz.ifs.IAudioConnector;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用于播放大文件，采用先缓存后播放的方法,
 * 如果播放过程中媒体服务器停止,释放并且重新初始化MediaPlayer
 * {@link android.media.MediaPlayer}
 */
public class UrlAudioFileBufferPlayerImpl extends UrlBasePlayer
		implements CacheFileStatusListener {

	/**
	 * Log tag for this class; it hides the tag of the same name in UrlBasePlayer.
	 */
	private static final String TAG = "UrlAudioFileBufferPlayerImpl";

	/**
	 * Replaced on every setUrl and set to null by stopCacheThread, so callers must null-check it.
	 */
	private UrlAudioCacheThread mAudioBufferThread = null;

	/**
	 * Cached file paths in order. Entry i holds the stream bytes from about i * 512000 onward, so
	 * a byte offset divided by 512000 gives the list index. The cache thread adds to it while the
	 * player's thread reads it, so it is synchronized.
	 */
	private List<String> mTempFileList = null;

	/** 当前正在播放的缓存文件的索引下标 */
	private int mCurrentTempFileIndex = 0;

	/** 每毫秒播放文件的字节数, 由第一个缓存文件的长度除以其播放时长得到 */
	private float mDt = 0;
	
	/** 由于在切换文件时，存在拖动seek bar到未缓存文件的位置，先定位到已缓存文件，
	 * 然后要定位到相应的未缓存的文件的位置。
	 *  */
	private int mSeekExtraPosition = 0;
	
	private volatile boolean isCacheCompleted = false;
	
	private boolean isWaitForCache = false;
	
	private int mDuration = 0;

	public UrlAudioFileBufferPlayerImpl() {
		try {
			initPlayer();
			mTempFileList = Collections.synchronizedList(new ArrayList<String>());
		} catch (Throwable e) {
			LogUtil.e(TAG, "Init player error.", e);
		}
	}
	
	private static final int UPDATE_SEEK_BAR = 0;
	
	private static final int CACHE_ERROR = -1;
	
	/**
	 * Messages from the cache thread arrive here, so listener callbacks run on the thread that
	 * built this player.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			try {
				if (msg == null) {
					LogUtil.w(TAG, "msg is empty.");
				} else {
					switch (msg.what) {
						case UPDATE_SEEK_BAR :
							if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
								updateSeekBar();
							}
	
							// 并且循环延迟2秒发送更新消息
							if (mHandler != null) {
								// The message re-posts itself every 2 seconds, even while paused,
								// until stop() removes it.
								sendEmptyMessageDelayed(UPDATE_SEEK_BAR, Constants.SEEK_BAR_UPDATE_DELAY);
							}
							break;
							
						case CACHE_ERROR:
							stopCacheThread();
							
							if (mMediaPlayerErrorListener != null) {
								mMediaPlayerErrorListener.onError();
							}
							break;
						default:
							break;
					}
				}
			} catch (Throwable e) {
				LogUtil.e(TAG, "dispatchMessage error.", e);
			}

		}
	};

	@Override
	public void setUrl(String url) {
		LogUtil.d(TAG, "url : " + url);

		try {
			String encodeUrl = NetUtil.encode(url, "UTF-8");
			LogUtil.d(TAG, "Encoded url : " + encodeUrl);

			// stop the cache thread.
			stopCacheThread();

			// init player.
			initPlayer();

			// A new url starts with no cached files and none of the last url's positions or rates.
			mTempFileList.clear();
			mCurrentTempFileIndex = 0;
			isCacheCompleted = false;
			isWaitForCache = false;
			mDt = 0;
			mDuration = 0;
			mSeekExtraPosition = 0;

			// cache the audio to app directory using a thread.
			mAudioBufferThread = new UrlAudioCacheThread(encodeUrl);
			mAudioBufferThread.setCacheFileStatusListener(this);
			mAudioBufferThread.setDaemon(true);
			mAudioBufferThread.start();

			if (mMediaPlayerStatusListener != null) {
				mMediaPlayerStatusListener.onStoped();
				mMediaPlayerStatusListener.onPrepare();
			}
		} catch (Throwable e) {
			LogUtil.e(TAG, "Set url error.", e);

		}
	}

	@Override
	public void stop() {
		super.stop();
		
		mHandler.removeMessages(UPDATE_SEEK_BAR);
		
		this.stopCacheThread();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// Reaching the end of the last cached file either ends the book or waits for the cache
			// thread to write the next file.
			if (mCurrentTempFileIndex == mTempFileList.size() - 1) {
				// last file play completed.
				if (isCacheCompleted) {
					super.onCompletion(mp);
					
					stopCacheThread();
					
					LogUtil.d(TAG, "Book play completed.");
				} else {
					// This flag makes onCacheFileComplete load this file again as soon as it is
					// written in full.
					isWaitForCache = true;
					
					if (mAudioBufferThread.isAlive()) {
						LogUtil.w(TAG, "Book played last file, but not completed, wait to cache file thread.");
					} else {
						LogUtil.e(TAG, "Cache not completed yet, but thread is died.");
						
						if (mMediaPlayerErrorListener != null) {
							mMediaPlayerErrorListener.onError();
						}
					}			
				}
			} else {
				// play the next file.
				setMediaPlayerFileName(mTempFileList.get(++mCurrentTempFileIndex));

				LogUtil.d(TAG, "Play file index : " + mCurrentTempFileIndex);
			}
		} catch (Throwable e) {
			LogUtil.e(TAG, "onCompletion error.", e);
			
			if (mMediaPlayerErrorListener != null) {
				mMediaPlayerErrorListener.onError();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only the first file reports prepared and play to the listener and sets mDt. Later files
		// just start playing.
		if (mCurrentTempFileIndex == 0) {
			super.onPrepared(mp);
			
			if (mTempFileList.size() > 0) {// 缓存的第一个文件
				File file = new File(mTempFileList.get(0));

				// 计算文件总长度
				long total = file.length();
				// Gives bytes per millisecond. For example, 512000 bytes over 32000 ms gives mDt =
				// 16, and 6672 bytes over 60000 ms gives 0.1112.
				mDt = (float) total / mMediaPlayer.getDuration();
				LogUtil.d(TAG, "mDt : " + mDt);
			}
			
		} else {// 从第二个文件缓存完成开始，播放
			if (mp != null) {
				mp.start();
			}
		}

		// 分析可能在切换文件时，移动了seek bar， 如果拖动到未缓存文件，存在
		// mSeekExtraPosition
		if (mMediaPlayer != null && mSeekExtraPosition > 0) {
			mMediaPlayer.seekTo(mSeekExtraPosition);
			
			mSeekExtraPosition = 0;
		}
	}
	
	/**
	 * 由音频总长度除以每毫秒的字节数估算总时长, 得到有效值后不再重新计算
	 */
	private int getDuration() {
		try {
			if (mDuration > 0) {
				return mDuration;
			}
			
			if (mAudioBufferThread != null) {
				// Total bytes from the response header divided by bytes per ms. For example,
				// 5120000 / 16 gives 320000 ms.
				mDuration = (int)(mAudioBufferThread.mAudioSize / mDt);
			}
		} catch (Throwable e) {
			mDuration = 0;
		}

		return mDuration;
	}

	@Override
	public void seekTo(int milliseconds) {
		// 先利用现有的MediaPlayer进行seekTo
		// If the target file is not cached yet, playback stays where it is and no position is
		// kept for the next file.
		int extraPosition = 0;

		// For example, 40000 ms * 16 gives 640000 bytes. That is file index 1 at offset 128000,
		// which is 8000 ms into the second file.
		int seekPosition = (int) (milliseconds * mDt);

		// 取整，计算在第几个文件中
		int index = seekPosition / Constants.CACHE_FILE_SIZE;
		LogUtil.d(TAG, "Play file index : " + index);

		// 除模，计算在文件中的偏移量
		int mod = seekPosition % Constants.CACHE_FILE_SIZE;
		LogUtil.d(TAG, "Play file mod offset : " + mod);

		try {
			// update current play file position.
			if (!CommonUtil.isEmpty(mTempFileList)
					&& index <= mTempFileList.size() - 1) {
				String filename = mTempFileList.get(index);

				LogUtil.d(TAG, "Play file path : " + filename);

				setMediaPlayerFileName(filename);

				mCurrentTempFileIndex = index;

				// set preferred seek position back.
				extraPosition = mod;

			}
		} catch (Throwable e) {
			LogUtil.e(TAG, "seekTo error.", e);
		}

		// Converted back to ms and held until onPrepared applies it to the newly loaded file.
		mSeekExtraPosition = (int) (extraPosition / mDt);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mMediaPlayerStatusListener != null && mDt > 0) {
			// Reports the absolute time: the start time of the current file plus the position
			// inside it.
			mMediaPlayerStatusListener.onSeekComplete((int) (Constants.CACHE_FILE_SIZE
					* mCurrentTempFileIndex / mDt) + mp.getCurrentPosition());
		}
	}

	@Override
	public void onCacheFileComplete(int index, String fileName) {
		try {
			// File 0 starts playback and the seek bar loop. Later files are loaded only if
			// playback is waiting for them.
			if (index == 0) {
				// start the first file.
				if (mMediaPlayer != null) {
					setMediaPlayerFileName(fileName);

					mCurrentTempFileIndex = index;

					if (mHandler != null) {
						mHandler.sendEmptyMessage(UPDATE_SEEK_BAR);
					}
				}
			} else if (isWaitForCache) {
				// Playback reached the end of this file while it was written: load it again and go
				// on from where playback ended.
				mSeekExtraPosition = mMediaPlayer.getCurrentPosition();
				setMediaPlayerFileName(fileName);

				// 保证引用文件名正确
				mCurrentTempFileIndex = index;
			}
			
		} catch (Throwable e) {
			LogUtil.e(TAG, "onCacheFileComplete error.", e);
			
			if (mMediaPlayerStatusListener != null) {
				mMediaPlayerStatusListener.onError();
			}
		}
	}

	private void stopCacheThread() {
		if (mAudioBufferThread != null) {
			// The stop flag ends the read loop after the current chunk is written. interrupt alone
			// would not stop a blocking read.
			mAudioBufferThread.stopReceive();
			mAudioBufferThread.interrupt();
			mAudioBufferThread = null;
		}
	}

	private void setMediaPlayerFileName(String fileName) throws Exception {
		LogUtil.d(TAG, "setMediaPlayerFileName : " + fileName);
		
		if (mMediaPlayer != null) {
			// Resets the shared player to idle so a new data source can be set. It then prepares
			// asynchronously and onPrepared continues.
			initPlayer();
			mMediaPlayer.setDataSource(fileName);
			mMediaPlayer.prepareAsync();

			isWaitForCache = false;
		}
	}

	private void updateSeekBar() {
		if (Float.compare(mDt, 0) == 0 || mAudioBufferThread == null
				|| mAudioBufferThread.mAudioSize <= 0) {
			LogUtil.d(TAG, "updateSeekBar returned.");

			return;
		}

		if (mMediaPlayerStatusListener != null && mMediaPlayer != null) {
			float currentPosition = mMediaPlayer.getCurrentPosition()
					+ Constants.CACHE_FILE_SIZE / mDt * mCurrentTempFileIndex; // 保证在第二个文件之后也能得到收听时间

			LogUtil.d(TAG, "updateSeekBar Current position is : "
					+ currentPosition);

			// Multiplying by 100L keeps the product from overflowing int for large byte counts.
			int bufferedPercent = (int) (mAudioBufferThread.mReceiveCount * 100L
					/ mAudioBufferThread.mAudioSize);

			LogUtil.d(TAG, "updateSeekBar Buffered percent is : "
					+ bufferedPercent);

			mMediaPlayerStatusListener.onBufferingUpdate((int) currentPosition,
					bufferedPercent, getDuration());
		}

	}

	/**
	 * 缓存服务器返回的是整个音频文件, 在服务器返回流中读文件,每接收512000字节,写入到一个新的临时文件
	 * 
	 */
	private class UrlAudioCacheThread extends Thread {

		private volatile boolean stop = false;

		private String url = null;

		private CacheFileStatusListener listener = null;

		private volatile int mAudioSize = 0;
		
		private volatile int mReceiveCount = 0;

		public UrlAudioCacheThread(String url) {
			this.url = url;
		}

		public void setCacheFileStatusListener(
				CacheFileStatusListener listener) {
			this.listener = listener;
		}

		public void stopReceive() {
			LogUtil.d(TAG, "invoke stopReceive.");

			this.stop = true;
		}

		/**
		 * Tells the listener on the player's thread that a file is cached, unless this thread was
		 * stopped by then.
		 */
		private void notifyCacheFileComplete(final int index) {
			final String fileName = mTempFileList.get(index);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!stop && listener != null) {
						listener.onCacheFileComplete(index, fileName);
					}
				}
			});
		}

		@Override
		public void run() {
			super.run();

			IAudioConnector connector = null;
			FileOutputStream fos = null;
			try {
				LogUtil.d(TAG, "UrlAudioCacheThread is run.");

				connector = BizFactory.getIAudioConnector(url);
				InputStream ins = connector.getInputStream();

				if (ins == null) {
					LogUtil.w(TAG, "Get InputStream failed.");

					throw new Exception("Get InputStream failed.");
				}

				mAudioSize = connector.getContentLength();// 通过服务器响应头取到文件长度值
				LogUtil.d(TAG, "Audio size is : " + mAudioSize);

				int index = 0;// 从零开始
				int maxCount = Constants.CACHE_FILE_SIZE;// 每个文件最大容量定为512000字节
				int length = -1;// 单次读数据
				byte[] bt = new byte[Constants.CACHE_SIZE];

				// 循环读完InputStream的所有数据(缓存)
				while ((length = ins.read(bt)) != -1) {
					mReceiveCount += length;

					// A new file is opened once the received count passes index * 512000. Splits
					// happen at read boundaries, so files are only about 512000 bytes.
					if (mReceiveCount > maxCount * index) {// 写一个新的临时文件
						// 通知上一个文件已缓存完成
						if (listener != null && index - 1 >= 0) {
							// A file is reported complete only once data for the next file
							// arrives.
							notifyCacheFileComplete(index - 1);
						}

						// release fos and create a new fos.
						if (fos != null) {
							fos.flush();
							fos.close();
						}

						// 缓存文件的路径: 应用目录下的cacahe<index>.tsb
						String fileName = CommonUtil.getAppFilePath()
								+ "cacahe" + index + ".tsb";

						LogUtil.d(TAG, "Temp file name is : " + fileName);

						File file = new File(fileName);

						if (file.exists()) {// 用一个新的文件覆盖掉旧的
							LogUtil
									.d(TAG, "Temp file is existed, delete it now.");
							
							file.delete();
						}

						file.createNewFile();
						
						LogUtil.d(TAG, "Temp file is created.");
						
						// 记录缓存文件路径
						mTempFileList.add(fileName);

						// 根据新文件建FileOutpStream，准备写数据
						fos = new FileOutputStream(file);
						
						LogUtil.d(TAG, "Temp file output stream is created.");

						// 更新文件的计数
						index++;
						LogUtil.d(TAG, "Current file index is : " + index);
					}

					// 写数据
					fos.write(bt, 0, length);

					if (stop) {
						LogUtil.d(TAG, "UrlAudioCacheThread is requested stop.");
						break;
					}
				}

				// A stopped thread leaves the flag to the next url.
				isCacheCompleted = !stop;
				
				// The last file has no successor, so it is reported here. After a requested stop
				// nothing is reported.
				if (listener != null && !stop) {
					notifyCacheFileComplete(index - 1);

					LogUtil
							.d(TAG, "Invoked listener onCacheFileComplete method.");
				}

			} catch (Throwable e) {
				LogUtil.e(TAG, "Cache audio error.", e);

				if (mHandler != null && !stop) {
					// Errors are sent to the handler so stopping and the error listener run on the
					// player's thread. A stopped thread's errors are not reported.
					mHandler.sendEmptyMessage(CACHE_ERROR);
				}
			} finally {
				try {
					// release resources under anything possible.
					if (fos != null) {
						fos.flush();
						fos.close();
						
						LogUtil.d(TAG, "Release fos.");
					}
					
					if (connector != null) {
						connector.close();
					}
				} catch (Throwable throwable) {
					LogUtil.w(TAG, "Release resource error.");
				}
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Stops caching first, because the base handler may release and recreate the player.
		stopCacheThread();
		
		return super.onError(mp, what, extra);
	}
}
