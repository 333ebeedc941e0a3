/*
 * Sends an already registered GCM id, read from the paramRegistedGcmId extra, to the app's server
 * together with the current app version info and device info, through the GCM service from
 * BizFactory.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.quavatix.util.bean.DeviceInfoBean;
import com.briderix.tingshubao.beans.ApplicationInfoBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;

/**
 * 向服务器上传已注册的GCMId，以便服务器推送消息
 */
public class UploadAlreadyRegistedGcmId extends BaseProcessor {

	public UploadAlreadyRegistedGcmId(final Context context, final Intent intent) {
		super(context, intent);
	}

	@Override
	public void run() {
		try {
			final String registedGcmId = mIntent
					.getStringExtra("paramRegistedGcmId");
			// An id that CommonUtil.isEmpty rejects skips the upload without a log; any other
			// failure is caught and logged, and nothing is broadcast back.
			if (CommonUtil.isEmpty(registedGcmId) == false) {
				// 获取当前版本信息
				final ApplicationInfoBean appInfo = CommonUtil
						.getCurrentAppInfo(mContext);
				// 获取当前设备信息
				final DeviceInfoBean deviceInfo = CommonUtil
						.getDeviceInfo(mContext);
				BizFactory.getSGcm().registGcmInfo(registedGcmId, appInfo, deviceInfo);
			}
		} catch (final Throwable e) {
			LogUtil.e(TAG, "Regist gcm id to my server error.", e);
		}
	}

}
