/*
 * Stand-in for the offer-wall SDK's initialiser (net.cyneza.wall; the ad service is not rebuilt).
 * It only records that it was initialised.
 */
package net.cyneza.wall;

import android.content.Context;

public class AdWallManager {

    static boolean initialized;

    public static void init(Context context, String appId, String appSecret, boolean testMode) {
        initialized = true;
    }
}
