/*
 * Stand-in for the banner SDK's session singleton that AdBannerManager.init starts
 * (the ad service is not rebuilt): it records that it was started and connects nowhere.
 */
package net.cyneza.ad.banner.i;

import android.content.Context;

public class q {

    private static final q ME = new q();

    private boolean started;

    public static q a() {
        return ME;
    }

    public void a(Context context, String publisher, String appKey, boolean enable) {
        started = enable;
    }
}
