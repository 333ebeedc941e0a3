/*
 * Plays a local file through the inherited media player and feeds position updates to the status
 * listener. setUrl rejects non-local paths through the error listener. Otherwise it initializes
 * the player, sets the source, prepares asynchronously and starts a handler tick. Each tick
 * reports progress while the player is playing and reposts itself, and stop() cancels it.
 */
package com.briderix.tingshubao.biz.impl;

import android.os.Handler;
import android.os.Message;

import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;

/**
 * 基于URL的播放本地文件的接口实现
 */
public class UrlLocalAudioPlayerImpl extends UrlBasePlayer {

    private static final String TAG = "UrlLocalAudioPlayerImpl";
    private static final int UPDATE_SEEK_BAR = 0;
    
    /**
     * Created with no Looper argument, so the handler binds to the Looper of the thread that
     * constructs this player; that thread must have one, and every tick runs on it.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            // An exception in updateSeekBar jumps past the repost below, so that tick chain ends;
            // the catch only keeps it from escaping the dispatch.
            try {
                if(msg == null){
                    LogUtil.w(TAG, "msg is empty.");
                }else{
                    switch(msg.what){
                    case UPDATE_SEEK_BAR :
                        
                        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                            updateSeekBar();
                        }

                        // The loop reposts itself every 2000 ms. stop() and a setUrl failure
                        // remove the pending tick, which ends it until the next setUrl.
                        if(mHandler != null){
                            sendEmptyMessageDelayed(UPDATE_SEEK_BAR,Constants.SEEK_BAR_UPDATE_DELAY);
                        }

                        break;
                    default:
                        break;
                    }
                }

            } catch (Throwable th) {
                LogUtil.e(TAG, "dispatchMessage error.", th);
            }
            
        }
    };

    @Override
    public void setUrl(String url) {
        if(!CommonUtil.isLocalFilePathUrl(url)){
            if(mMediaPlayerErrorListener != null){
                LogUtil.w(TAG, "Url : " + url + " is not ");
                mMediaPlayerErrorListener.onError();
            }
        }else{

            try {

                initPlayer();
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.prepareAsync();

                mHandler.sendEmptyMessage(UPDATE_SEEK_BAR);

            } catch (Throwable th) {
                // Cancels the tick just queued, so a failed setup does not keep polling a player
                // that never prepared.
                mHandler.removeMessages(UPDATE_SEEK_BAR);

                LogUtil.e(TAG, "onCompletion error.", th);
                if(mMediaPlayerErrorListener != null){
                    mMediaPlayerErrorListener.onError();
                }
            }

        }
    }


    private void updateSeekBar(){

        if(mMediaPlayerStatusListener != null && mMediaPlayer != null){

            float current = mMediaPlayer.getCurrentPosition();
            // Reported as a constant 100, so listeners see the whole file as already loaded.
            int bufferedPercent = 100;
            int total = mMediaPlayer.getDuration();
            mMediaPlayerStatusListener.onBufferingUpdate((int) current, bufferedPercent, total);
        }
    }

    @Override
    public void stop() {
        super.stop();

        mHandler.removeMessages(UPDATE_SEEK_BAR);
    }
    


}
