package com.briderix.tingshubao.biz;

import com.briderix.tingshubao.biz.ifs.IAudioConnector;
import com.briderix.tingshubao.biz.ifs.IConfigReader;
import com.briderix.tingshubao.biz.ifs.IUrlAudioDownloader;
import com.briderix.tingshubao.biz.ifs.IUrlAudioPlayer;
import com.briderix.tingshubao.biz.ifs.SDevice;
import com.briderix.tingshubao.biz.ifs.SFeedback;
import com.briderix.tingshubao.biz.ifs.SGcm;
import com.briderix.tingshubao.biz.ifs.STop;
import com.briderix.tingshubao.biz.impl.AudioConnectorNormalImpl;
import com.briderix.tingshubao.biz.impl.AudioConnectorYstsbImpl;
import com.briderix.tingshubao.biz.impl.ConfigReaderCSVImpl;
import com.briderix.tingshubao.biz.impl.SDeviceImpl;
import com.briderix.tingshubao.biz.impl.SFeedbackImpl;
import com.briderix.tingshubao.biz.impl.SGcmImpl;
import com.briderix.tingshubao.biz.impl.STopImpl;
import com.briderix.tingshubao.biz.impl.UrlAudioDownloaderImpl;
import com.briderix.tingshubao.biz.impl.UrlAudioFileBufferPlayerImpl;
import com.briderix.tingshubao.biz.impl.UrlAudioPlayerImpl;
import com.briderix.tingshubao.biz.impl.UrlLocalAudioPlayerImpl;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;

import java.util.ArrayList;

/**
 * This class creates the implementations of the business interfaces.
 * Each method is associated with one interface class.
 */
public final class BizFactory {

    private static final String TAG = "BizFactory";

    /**
     * Player classes in the order they are tried; index 0 is the default when nothing has been
     * tried yet, and each class needs a public no-argument constructor for newInstance.
     */
    private static final ArrayList<Class<?>> mPlayerClassList = new ArrayList<Class<?>>();

    static {
        mPlayerClassList.add(UrlAudioPlayerImpl.class);
        mPlayerClassList.add(UrlAudioFileBufferPlayerImpl.class);
    }

    /**
     * Get the value of IConfigReader.
     * 
     * @return IConfigReader
     */
    public static IConfigReader getIConfigReader() {
        return new ConfigReaderCSVImpl();
    }

    /**
     * Returns null when every registered class is already in usedClassList or when creating the
     * instance throws; in the first case the list is cleared so the next call starts over.
     * Example: with the two registered classes and usedClassList holding only UrlAudioPlayerImpl,
     * the result is a new UrlAudioFileBufferPlayerImpl. The caller's list is never added to here.
     */
    public static IUrlAudioPlayer getIUrlAudioPlayer(String url, ArrayList<Class<?>> usedClassList) {
        IUrlAudioPlayer player = null;
        
        try {
            // Local file paths bypass the rotation and usedClassList entirely.
            if (CommonUtil.isLocalFilePathUrl(url)) {
                player = new UrlLocalAudioPlayerImpl();
                
                return player;
            }
        
            if (CommonUtil.isEmpty(usedClassList)) {
                // No player used yet, so take the first one.
                player = (IUrlAudioPlayer)mPlayerClassList.get(0).newInstance();
                LogUtil.d(TAG, "Use default player : " + player.getClass().getName());
            } else {
                // Select the player class.
                if (usedClassList.size() != mPlayerClassList.size()) {
                    // Classes are compared by name, and the first registered class not yet used
                    // wins.
                    for (Class<?> playerClass : mPlayerClassList) {
                        boolean isUsed = false;
                        
                        for (Class<?> usedClass : usedClassList) {
                            if (usedClass.getName().equals(playerClass.getName())) {
                                isUsed = true;
                                break;
                            }
                        }
                        
                        if (isUsed) {
                            continue;
                        } else {
                            player = (IUrlAudioPlayer)playerClass.newInstance();
                        }
                        
                        break;
                    }
                } else {
                    // player stays null on this branch, so the caller gets null for this call.
                    LogUtil.d(TAG, "Clear usedClassList.");
                    
                    // All the players have been used. So clear it.
                    usedClassList.clear();
                }
            }
        } catch (Throwable e) {
            // A failed newInstance or cast leaves player null instead of propagating.
            LogUtil.e(TAG, "getIPlayer error.", e);
        }
        
        if (player != null) {
            LogUtil.d(TAG, "Player class is : " + player.getClass().getName());
        } else {
            LogUtil.d(TAG, "No player selected.");
        }
        
        return player;
    }
    
    /**
     * The url argument is not consulted; every call returns a new downloader.
     */
    public static IUrlAudioDownloader getIUrlAudioDownloader(String url) {
        return new UrlAudioDownloaderImpl();
    }
    
    public static IAudioConnector getIAudioConnector(String url) {
        IAudioConnector connector;
        
        if (url.startsWith("httpa://")) {
            // An "httpa://" url points to a web page which includes the audio path.
            url = url.replace("httpa://", "http://");
            
            // Create connector for the web page which include audio path.
            connector = new AudioConnectorYstsbImpl(url);
        } else {
            // Create simple audio connector for normal url.
            connector = new AudioConnectorNormalImpl(url);
        }
        
        return connector;
    }

    public static SGcm getSGcm() {
        return new SGcmImpl();
    }
    
    public static SDevice getSDevice() {
        return new SDeviceImpl();
    }

    public static STop getSTop(){
        return new STopImpl();
    }

    public static SFeedback getSFeedback(){
        return new SFeedbackImpl();
    }
}
