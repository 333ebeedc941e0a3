/*
 * A LinearLayout that layouts declare as the ad slot. It adds no behavior and only keeps the
 * Context it was built with. BaseActivity hides it when a banner is shown.
 */
package com.briderix.tingshubao.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**********************************
 * 用于统一管理广告的位置，控制广告的显示或隐藏
 **********************************/
public class AdWidget extends LinearLayout {
	private static final String TAG = "AdWidget";

	private Context mContext = null;

    public AdWidget(Context context) {
        super(context);
        this.mContext = context;
    }

    public AdWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }
}
