/*
 * Handles broadcasts from the Baidu push service, dispatching on the intent action. A pushed
 * message whose text is CMD_TYPE hands its command to procCmd, which may start a background
 * service to refresh the book list. A bind response does one of two things. For the two listed
 * result codes it retries startWork, up to three times per cycle. Otherwise it parses the returned
 * channel and user ids and sends them to the server through procRegistered. A notification click
 * opens the screen that displays the pushed title and content. Any exception in the dispatch is
 * caught and logged, so the receiver never throws.
 */
package com.briderix.tingshubao.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.quavatix.util.bean.DeviceInfoBean;
import com.briderix.tingshubao.beans.ApplicationInfoBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = PushMessageReceiver.class
            .getSimpleName();
    // 用于设置重绑次数
    private static int retryBindCount = 0;
    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
        LogUtil.d(TAG, "====>Received : " + intent);
        try {
            // A null action throws here and lands in the outer catch, like every other parse
            // failure below.
            if (intent.getAction().equals(
                    "com.baidu.android.pushservice.action.MESSAGE")) {
                String message = intent.getExtras().getString(
                        "message_string");
                LogUtil.d(TAG, "onMessage: " + message);
                if("CMD_TYPE".equals(message)){
                    String cmd = intent.getExtras().getString("CmdContent");
                    LogUtil.d(TAG, "cmd : " + cmd);
                    procCmd(context,cmd);
                }
            } else if (intent.getAction().equals(
                    "com.baidu.android.pushservice.action.RECEIVE")) {
                // 处理绑定等方法的返回数据
                String method = intent
                        .getStringExtra("method");
                
                LogUtil.d(TAG, "onMessage: method : " + method);
                int result = intent.getIntExtra("error_msg",
                        0);
                LogUtil.d(TAG, "onMessage: result : " + result);
                if(result == 30601 || result == 10002){ // 自动重试连接
                    
                    // Trace: failures seen at counts 0, 1 and 2 each retry and increment. The
                    // fourth failure sees 3, resets to 0 and gives up, so the next failure starts
                    // a new cycle of three retries.
                    if(retryBindCount > 2){
                        
                        retryBindCount = 0;
                    }else{
                        
                        LogUtil.w(TAG, "Start work error, retry again.");
                        PushManager.startWork(context,
                                0,
                                CommonUtil.getMetaValue(context, "api_key"));
                        
                        retryBindCount ++ ;
                    }
                    
                }else{

                    
                    // Decoded with the platform default charset; a missing content extra throws
                    // here and is only logged by the outer catch.
                    String content = new String(
                            intent.getByteArrayExtra("content"));
                    LogUtil.d(TAG, "onMessage: content : " + content);
                    
                    if(CommonUtil.isEmpty(content)){
                        LogUtil.w(TAG, "EXTRA_CONTENT is empty.");
                    }else{
                        
                        JSONObject jobject = CommonUtil.getObjFormJson(content);

                        // response_params arrives as a JSON string nested in the outer object, so
                        // it is read as text and parsed a second time.
                        JSONObject responseParams = CommonUtil.getObjFormJson(CommonUtil.getStrFromJObject(jobject, "response_params"));
                        String regId = CommonUtil.getStrFromJObject(responseParams, "user_id");
                        LogUtil.d(TAG, "onMessage: regId : " + regId);
                        if(CommonUtil.isEmpty(regId)){
                            LogUtil.w(TAG, "regId is empty.");
                        }else{
                            
                            String channelId = CommonUtil.getStrFromJObject(responseParams, "channel_id");
                            if(CommonUtil.isEmpty(channelId)){
                                LogUtil.w(TAG, "channelId is empty.");
                            }else{
                                
                                procRegistered(context,regId,channelId);
                            }
                        }
                    }
                }
            }else if(intent.getAction().equals(
                    "com.baidu.android.pushservice.action.notification.CLICK")){
                
                String title = intent.getStringExtra("notification_title");
                LogUtil.d(TAG, "Push message title :" + title);
                String content = intent.getStringExtra("notification_content");
                LogUtil.d(TAG, "Push message content :" + content);
                
                Intent it = new Intent("DisplayPushedMessage");
                // A receiver's context is not an Activity, so starting an activity from it needs
                // the new-task flag.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("notification_title",title);
                it.putExtra("notification_content",content);
                context.startActivity(it);
                
                
            }
        } catch (Throwable th) {
            LogUtil.e(TAG, "PushMessageReceiver error.", th);
        }
    }
    
    /**
     *  处理命令类信息
     * @param context
     * @param cmd
     */
    private void procCmd(Context context,String cmd){
        
        if(context != null && cmd != null){
            
            if("cmdRefreshBookList".equals(cmd)){
      
                // The refresh is handed to the service only when the session does not mark the app
                // as running.
                if(!"appIsRunning".equals(Session.get("appRunStatus"))){

                    Intent it = new Intent("com.briderix.tingshubao.service.proc");
                    it.putExtra("requestUpdateConfigData", "");
                    it.putExtra("CMD_TYPE", "");
                    context.startService(it);
                }else{
                    LogUtil.d(TAG, "App is running, not process push cmd.");
                }
            }
        }
    }
    
    private void procRegistered(Context context,String regId,String channelId){
        
        // Guards its own inputs; any empty id only logs a warning and nothing is sent.
        if(context != null && !CommonUtil.isEmpty(regId) && !CommonUtil.isEmpty(channelId)){
            
            try {
                
                ApplicationInfoBean appInfoBean = CommonUtil.getCurrentAppInfo(context);
                DeviceInfoBean deviceInfoBean = CommonUtil.getDeviceInfo(context);
                
                // Sends the channel id then the user id joined by a comma; a failure to register
                // is logged and not retried.
                BizFactory.getSGcm().registGcmInfo(channelId + "," + regId, appInfoBean, deviceInfoBean);
            } catch (Throwable th) {

                LogUtil.e(TAG, "Regist gcm id to server error.",th);
            }
            
            
        }else{
            
            LogUtil.w(TAG, "param is empty.");
        }
    }

}
