package com.briderix.tingshubao.biz.impl;

import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioConnectorYstsbImpl extends AudioConnectorNormalImpl {
    private static final String TAG = "AudioConnectorYstsbImpl";
    
    /**
     * Captures the value attribute of an embedded param tag named URL. The lazy group stops at the
     * first quote followed by ">".
     */
    private static final String AUDIO_URL_PATTERN = "param +name=\"URL\" +value=\"(.+?)\">";

    public AudioConnectorYstsbImpl(String url) {
        // The superclass already rejects empty urls, so the check below never throws.
        super(url);

        if (CommonUtil.isEmpty(url)) {
            throw new IllegalArgumentException();
        } else {
            mUrl = url;
        }
    }
    
    /**
     * Skipped because the first connection goes to the web page, not to the audio.
     */
    @Override
    public void initR() {
        // Do not init the connection.
        // At first, mUrl is the web page address.
    }

    @Override
    public InputStream getInputStream() {
        try {
            // A null stream makes the reader constructor throw, which ends up in the catch below
            // and returns null.
            InputStream ins = super.getInputStream();
            // The page is read as gb2312. Line breaks are dropped while joining, so the pattern
            // must match within joined text.
            BufferedReader br = new BufferedReader(new InputStreamReader(ins, "gb2312"));
            StringBuffer sb = new StringBuffer();
            String line;
            
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            
            br.close();
            // Releases the page connection before mUrl is swapped for the audio url.
            super.close();
            
            String content = sb.toString();
            
            if (CommonUtil.isEmpty(content)) {
                return null;
            }
            
            // find the audio url
            Pattern pattern = Pattern.compile(AUDIO_URL_PATTERN);
            Matcher matcher = pattern.matcher(content);
            
            if (matcher.find()) {
                // Analysis is completed, and find the url.
                // So use the url to connect.
                mUrl = matcher.group(1);
                // The found url is encoded as UTF-8 before the second connection is opened.
                mUrl = NetUtil.encode(mUrl, "UTF-8");
                is = super.getInputStream();
            } else {
                // Can not find the audio url, it means the web page may be updated.
                // The returned stream is null.
                close();
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "getInputStream error.", e);
            // Closes the page or audio stream and its connection; the returned stream is null.
            close();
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
            
            // Fields are nulled first, so the superclass close only repeats a no-op.
            super.close();
        } catch (Throwable e) {
            // Do nothing.
        }
    }

    @Override
    public int getContentLength() {
        // Only meaningful after the audio connection is opened. It reports 0 once that connection
        // is closed.
        return super.getContentLength();
    }

}
