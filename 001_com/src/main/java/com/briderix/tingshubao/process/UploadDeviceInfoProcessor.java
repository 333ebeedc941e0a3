/*
 * Collects the current device info and uploads it through the device service from BizFactory;
 * failures are only logged, and no result is broadcast.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.quavatix.util.bean.DeviceInfoBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;

/**
 * 上传设备信息
 */
public class UploadDeviceInfoProcessor extends BaseProcessor {

	public UploadDeviceInfoProcessor(final Context context, final Intent intent) {
		super(context, intent);
	}

	@Override
	public void run() {
		try {
			final DeviceInfoBean device = CommonUtil.getDeviceInfo(mContext);
			BizFactory.getSDevice().uploadDeviceInfo(device);
		} catch (final Throwable e) {
			LogUtil.e(TAG, "UploadDeviceInfoProcessor error.", e);
		}
	}

}
