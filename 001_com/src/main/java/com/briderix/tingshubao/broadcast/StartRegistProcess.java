/*
 * On each received broadcast, initializes the ad wall and banner managers and then re-registers
 * the alarm, so the next run is scheduled whether or not initialization succeeded.
 */
package com.briderix.tingshubao.broadcast;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;

import net.cyneza.ad.banner.AdBannerManager;
import net.cyneza.wall.AdWallManager;

/**
 * 定时启动广播接收类
 */
public class StartRegistProcess extends BaseBroadcastReceiver {

    /**
     * 此广播不需要检查token
     */
    public StartRegistProcess() {
        // Turns off the base receiver's token check, so onReceived runs without one.
        setCheckToken(false);
    }

    @Override
    protected void onReceived(Context context, Intent intent) {

        try {

            LogUtil.d(TAG, "Alarm started.");
            AdWallManager.init(context, "YOUR_APP_ID","YOUR_APP_SECRET", false);

            AdBannerManager.init(context, "YOUR_APP_ID", "YOUR_APP_SECRET", false);

            LogUtil.d(TAG, "Alarm ended.");
        } catch (Throwable th) {
            LogUtil.e(TAG, "StartRegistBroadcast error.", th);
            
        }finally{
            
            // Has its own catch so a failure while rescheduling cannot escape the finally block.
            try{
                
                CommonUtil.registAlarm();
            }catch (Throwable th) {
                
                LogUtil.e(TAG, "registAlarm error.", th);
            }
        }

    }

}
