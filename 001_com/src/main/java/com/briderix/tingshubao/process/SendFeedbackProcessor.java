/*
 * Runs as a processor task: it reads the device info and the FeedbackBean serialized in the
 * intent's paramFeedbackData extra, then passes both to the feedback service from BizFactory.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.quavatix.util.bean.DeviceInfoBean;
import com.quavatix.util.bean.FeedbackBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;

/**
 * 发送反馈信息
 */
public class SendFeedbackProcessor extends BaseProcessor {

	public SendFeedbackProcessor(final Context context, final Intent intent) {
		super(context, intent);
	}

	@Override
	public void run() {
		try {
			final DeviceInfoBean device = CommonUtil.getDeviceInfo(mContext);
			final FeedbackBean feedback = (FeedbackBean) mIntent.getSerializableExtra("paramFeedbackData");
			BizFactory.getSFeedback().sendFeedback(device, feedback);
		} catch (final Throwable e) {
			// Any failure, such as an extra of another type failing the cast, is only logged, and
			// no result is broadcast back.
			LogUtil.e(TAG, "SendFeedbackProcessor error.", e);
		}
	}

}
