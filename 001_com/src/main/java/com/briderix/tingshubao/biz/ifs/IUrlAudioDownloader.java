/*
 * Downloads one book item's audio. A listener set beforehand receives prepare, percent progress,
 * the finished file path or an error code, and its needStop answer, like stop(), can halt the
 * transfer.
 */
package com.briderix.tingshubao.biz.ifs;

import android.content.Context;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;

public interface IUrlAudioDownloader {

    public interface DownloadStatusListener {
        
        public boolean needStop();
        
        public void onPrepare();
        
        public void onUpdateProgress(int percent);
        
        public void onDownloadComplete(String path);
        
        public void onError(int errCode);
    }
    
    /**
     * Connect timeout in milliseconds (15 s); the read timeout below is 20 s.
     */
    public static final int DOWNLOAD_CONNECT_TIME_OUT = 15000;
    
    public static final int DOWNLOAD_READ_TIME_OUT = 20000;
    
    public void setDownloadStatusListener(DownloadStatusListener listener);

    public void download(final Context context, final CfgBookBean bookBean,
            final CfgBookItemBean bookItemBean);
    
    public void stop();

}
