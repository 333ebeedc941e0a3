/*
 * Stand-in for the Baidu push SDK's PushManager (the push service is not rebuilt).
 * startWork answers as the service does after a bind: a RECEIVE broadcast to the app with
 * method "method_bind", error 0 and the bind result (user id and channel id of this device).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    private static final String USER_ID = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    private static final String CHANNEL_ID = Long.toString(Math.abs(UUID.randomUUID().getLeastSignificantBits()));

    public static void startWork(Context context, int loginType, String apiKey) {
        String content = "{\"response_params\":{\"appid\":\"" + apiKey + "\",\"user_id\":\"" + USER_ID
                + "\",\"channel_id\":\"" + CHANNEL_ID + "\"}}";
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", "method_bind");
        intent.putExtra("error_msg", 0);
        intent.putExtra("content", content.getBytes());
        context.sendBroadcast(intent);
    }
}
