/*
 * Stand-in for the banner SDK's settings store that AdBannerManager.init calls
 * (the ad service is not rebuilt): it keeps the publisher, key and enable flag in memory.
 */
package net.cyneza.ad.banner.i;

import android.content.Context;

public class n {

    static String publisher;
    static String appKey;
    static boolean enable;

    public static void a(Context context, String value) {
        publisher = value;
    }

    public static void b(Context context, String value) {
        appKey = value;
    }

    public static void b(Context context, boolean value) {
        enable = value;
    }
}
