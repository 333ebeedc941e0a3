package com.briderix.tingshubao.biz.ifs;

/**
 * In this class, it can set play file url, and play, pause, stop, release the
 * file.
 */
public interface IUrlAudioPlayer {

    /**
     * Callbacks reflect player state changes. onBufferingUpdate passes percent with position and
     * duration, and onSeekComplete passes the position reached.
     */
    public interface MediaPlayerStatusListener {

        public void onPlay();

        public void onPaused();

        public void onStoped();

        public void onPrepare();

        public void onPrepared();

        public void onBufferingUpdate(int position, int percent, int duration);

        public void onCompletion();
        
        public void onSeekComplete(int position);
        
        public void onError();
    }

    /**
     * A separate error listener lets callers react to failures without implementing every status
     * callback.
     */
    public interface MediaPlayerErrorListener {
        
        public void onError();
        
    }

    /**
     * Start the play.
     */
    public void play();

    /**
     * Pause the play.
     */
    public void pause();

    /**
     * To stop the play.
     */
    public void stop();

    /**
     * Release the play resources.
     */
    public void release();

    public boolean isPlaying();

    public void setUrl(String url);

    public void setMediaPlayerStatusListener(MediaPlayerStatusListener listener);

    public void setMediaPlayerErrorListener(MediaPlayerErrorListener listener);

    /**
     * The position is in milliseconds from the start of the audio.
     */
    public void seekTo(int milliseconds);
}
