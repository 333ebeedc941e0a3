/*
 * Device harness. Stands in for: the SDK-sandbox check of Android 14+
 * (android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority), which under Robolectric
 * fails when LocalActivityManager embeds an activity (VMain's tabs and player drawer).
 * On a phone no intent of this app is an SDK-sandbox activity intent, so the answer is false.
 */
package com.briderix.tingshubao.device;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(
        className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false,
        minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
