/*
 * Opens a plain HTTP GET on the given URL and hands back the response stream. The connection and
 * the stream are kept in fields so that getContentLength and close can use them afterwards. Call
 * getInputStream first; close releases both and resets them to null.
 */
package com.briderix.tingshubao.biz.impl;

import com.briderix.tingshubao.biz.ifs.IAudioConnector;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioConnectorNormalImpl implements IAudioConnector {
    private static final String TAG = "AudioConnectorNormalImpl";

    protected String mUrl = "";
    protected HttpURLConnection mConnection = null;
    /**
     * Protected so AudioConnectorYstsbImpl can reuse the same connection and stream fields when it
     * reconnects to the real audio address.
     */
    protected InputStream is = null;
    
    public AudioConnectorNormalImpl(String url) {
        if (CommonUtil.isEmpty(url)) {
            throw new IllegalArgumentException();
        } else {
            mUrl = url;
        }
    }
    
    /**
     * getInputStream calls this right after opening the connection and before setting headers; a
     * subclass may override it to skip CommonUtil's setup.
     */
    @Override
    public void initR() {
        if (mConnection != null) {
            CommonUtil.initConnection(mConnection);
        }
    }

    @Override
    public InputStream getInputStream() {
        LogUtil.d(TAG, "Connecting : " + mUrl);
        
        try {
            URL audioUrl = NetUtil.getUrl(mUrl);
            
            // NetUtil.getUrl may yield null, in which case the raw string is parsed directly.
            if (audioUrl == null) {
                audioUrl = new URL(mUrl);
            }
            
            mConnection = (HttpURLConnection)audioUrl.openConnection();
            initR();
            
            mConnection.setDoInput(true);    
            mConnection.setRequestMethod("GET");
            mConnection.setConnectTimeout(Constants.CONN_TIME_OUT);
            mConnection.setReadTimeout(Constants.READ_TIME_OUT);
            mConnection.addRequestProperty("Accept", "*/*");
            mConnection.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
            mConnection.addRequestProperty("Host", audioUrl.getHost());
            mConnection.addRequestProperty("Connection", "Keep-Alive");
            
            is = mConnection.getInputStream();
            
        } catch (Throwable e) {
            // Failures such as a malformed URL or a timeout are logged, not thrown.
            LogUtil.e(TAG, "getInputStream error.", e);
        }
        
        return is;
    }

    @Override
    public void close() {
        try {
            if (is != null) {
                is.close();
                is = null;
            }
            
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        } catch (Throwable e) {
            // Do nothing.
        }
    }

    /**
     * Returns 0 before connecting or after close, and HttpURLConnection gives -1 when the server
     * sends no length.
     */
    @Override
    public int getContentLength() {
        return mConnection!=null ? mConnection.getContentLength() : 0;
    }
}
