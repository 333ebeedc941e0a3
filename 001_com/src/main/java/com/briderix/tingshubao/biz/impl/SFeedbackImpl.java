/*
 * Uploads a feedback entry together with device info to the app's server, packed in the same way
 * as the other uploads: a DTO inside a labelled Container, written through IOFactory's container
 * IO. It returns whether the reply code signalled success.
 */
package com.briderix.tingshubao.biz.impl;

import com.quavatix.util.bean.DeviceInfoBean;
import com.quavatix.util.bean.FeedbackBean;
import com.quavatix.util.dto.UploadFeedbackDto;
import com.quavatix.util.trans.Container;
import com.quavatix.util.trans.ContainerKit;
import com.quavatix.util.trans.io.IOFactory;
import com.briderix.tingshubao.biz.ifs.SFeedback;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.net.URL;

public class SFeedbackImpl implements SFeedback {
	private static final String TAG = "SFeedbackImpl";

	@Override
	public boolean sendFeedback(DeviceInfoBean deviceInfo,
			FeedbackBean feedback) {
		boolean sent = false;
		// Only feedback is checked, and deviceInfo is passed on as given, null included.
		if(feedback == null) {
			LogUtil.w(TAG, "FeedbackBean is empty.");
		} else {
			String path = "http://app-server.example:6266/quavatixSpringServer/quavatix/feedback";
			URL url = NetUtil.getUrl(path);
			UploadFeedbackDto dto = new UploadFeedbackDto();
			dto.setFeedbackBean(feedback);
			dto.setDeviceInfoBean(deviceInfo);
			ContainerKit kit = ContainerKit.me();
			Container container = IOFactory.getContainerIO().write(url, kit.create(dto, "上传反馈信息"));
			// The result is true only when the reply code is not -1, and a null feedback also
			// gives false.
			if(container.getCode() == -1) {
				LogUtil.w(TAG, "upload feedback info to my server failed.");
			} else {
				LogUtil.d(TAG, "upload feedback info to my server success.");
				sent = true;
			}
		}
		
		return sent;
	}

}
