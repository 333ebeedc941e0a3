/*
 * Stand-in for the banner SDK's data manager that AdBannerManager.init calls
 * (the ad service is not rebuilt): it only keeps the flag it is given.
 */
package net.cyneza.ad.banner.d;

import android.content.Context;

public class y {

    private boolean flag;

    public y(Context context, Object listener) {
    }

    public void a(boolean flag) {
        this.flag = flag;
    }
}
