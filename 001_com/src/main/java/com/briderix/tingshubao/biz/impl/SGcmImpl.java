/*
 * Registers and unregisters a GCM id with the app's server. Registration puts the id, the device
 * IMEI and the app package name into a GcmBean inside an UploadGcmInfoDto. Unregistration sends
 * the bare id string. Both write a labelled Container through IOFactory's container IO, only log
 * the outcome and return nothing.
 */
package com.briderix.tingshubao.biz.impl;

import com.quavatix.util.bean.DeviceInfoBean;
import com.quavatix.util.bean.GcmBean;
import com.quavatix.util.dto.UploadGcmInfoDto;
import com.quavatix.util.trans.Container;
import com.quavatix.util.trans.ContainerKit;
import com.quavatix.util.trans.io.IOFactory;
import com.briderix.tingshubao.beans.ApplicationInfoBean;
import com.briderix.tingshubao.biz.ifs.SGcm;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.net.URL;

public class SGcmImpl implements SGcm {
	private static final String TAG = "SGcmImpl";
	
	@Override
	public void registGcmInfo(String registedGcmId, ApplicationInfoBean appInfo,
			DeviceInfoBean deviceInfo) {
		// All three inputs are required because the bean takes a field from each of them.
		if(CommonUtil.isEmpty(registedGcmId) || appInfo == null || deviceInfo == null) {
			LogUtil.w(TAG, "param is empty.");
		} else {
			String path = "http://app-server.example:6266/quavatixSpringServer/quavatix/register";
			URL url = NetUtil.getUrl(path);
			GcmBean gcmBean = new GcmBean();
			gcmBean.setGcmId(registedGcmId);
			gcmBean.setImei(deviceInfo.getImei());
			gcmBean.setPackageName(appInfo.getPackageName());
			UploadGcmInfoDto dto = new UploadGcmInfoDto();
			dto.setInGcmBean(gcmBean);
			ContainerKit kit = ContainerKit.me();
			Container container = IOFactory.getContainerIO().write(url, kit.create(dto, "注册的GCM的ID"));
			// A code of -1 means the server call failed, and any other code counts as success.
			if(container.getCode() == -1) {
				LogUtil.w(TAG, "upload registed id to my server failed.");
			} else {
				LogUtil.d(TAG, "upload registed id to my server success.");
			}
		}
	}

	@Override
	public void unregistGcmInfo(String gcmId) {
		if(CommonUtil.isEmpty(gcmId)) {
			LogUtil.w(TAG, "gcmId is empty.");
		} else {
			String path = "http://app-server.example:6266/quavatixSpringServer/quavatix/unregister";
			URL url = NetUtil.getUrl(path);
			ContainerKit kit = ContainerKit.me();
			// Here the id string itself is the payload, with no DTO wrapper.
			Container container = IOFactory.getContainerIO().write(url, kit.create(gcmId, "注销GCM的ID"));
			if(container.getCode() == -1) {
				LogUtil.w(TAG, "unregisted id to my server failed.");
			} else {
				LogUtil.d(TAG, "unregisted id to my server success.");
			}
		}
	}

}
