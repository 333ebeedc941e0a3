/*
 * Base receiver that drops broadcasts not tied to the current session. By default an intent
 * reaches onReceived only if its "tokenId" extra is non-empty and is a key in Session; otherwise a
 * warning is logged and nothing else happens.
 */
package com.briderix.tingshubao.view.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    
    protected final String TAG = this.getClass().getSimpleName();
    
    /**
     * True by default. setCheckToken(false) lets every intent through, including null.
     */
    private boolean mCheckToken = true;

    /**
     * <p>验证intent是否是本次登录所对应的intent</p>
     */
    private boolean isTokenIntent(Intent it) {
        boolean result = false;
        
        if (it != null) {
            String tokenId = it.getStringExtra("tokenId");
            if (!CommonUtil.isEmpty(tokenId) && Session.hasKey(tokenId)) {
                result = true;
            }
        }
        
        return result;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (mCheckToken && !isTokenIntent(intent)) {
            LogUtil.w(TAG, "Received intent is not Token Intent.");
        } else {
            this.onReceived(context, intent);
        }
    }
    
    /**
     * 一般情况不需要使用。设置是否进行Token校验。
     */
    protected void setCheckToken(boolean checkToken) {
        mCheckToken = checkToken;
    }

    protected abstract void onReceived(Context context, Intent intent);
}
