/*
 * Opens an audio source as a stream and reports its length, then closes it.
 */
package com.briderix.tingshubao.biz.ifs;

import java.io.InputStream;

public interface IAudioConnector {
    
    public void initR();
    
    public InputStream getInputStream();
    
    public void close();
    
    public int getContentLength();

}
