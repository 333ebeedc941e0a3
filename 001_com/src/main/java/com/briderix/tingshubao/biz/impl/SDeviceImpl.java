/*
 * Sends a device-info record to the app's own server. It wraps the bean in an UploadDeviceInfoDto,
 * packs that into a labelled Container with ContainerKit and writes it to a fixed endpoint through
 * IOFactory's container IO. The outcome is only logged, and the caller gets nothing back.
 */
package com.briderix.tingshubao.biz.impl;

import com.quavatix.util.bean.DeviceInfoBean;
import com.quavatix.util.dto.UploadDeviceInfoDto;
import com.quavatix.util.trans.Container;
import com.quavatix.util.trans.ContainerKit;
import com.quavatix.util.trans.io.IOFactory;
import com.briderix.tingshubao.biz.ifs.SDevice;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.net.URL;

public class SDeviceImpl implements SDevice {
	private static final String TAG = "SDeviceImpl";
	
	@Override
	public void uploadDeviceInfo(DeviceInfoBean deviceInfoBean) {
		if(deviceInfoBean == null) {
			LogUtil.w(TAG, "deviceInfoBean is empty.");
		} else {
			String path = "http://app-server.example:6266/quavatixSpringServer/quavatix/deviceInfo";
			URL url = NetUtil.getUrl(path);
			UploadDeviceInfoDto dto = new UploadDeviceInfoDto();
			dto.setInDeviceInfo(deviceInfoBean);
			ContainerKit kit = ContainerKit.me();
			Container container = IOFactory.getContainerIO().write(url, kit.create(dto, "上传设备信息"));
			// A code of -1 marks failure, and any other code is logged as success.
			if(container.getCode() == -1) {
				LogUtil.w(TAG, "upload device info to my server failed.");
			} else {
				LogUtil.d(TAG, "upload device info to my server success.");
			}
		}
	}

}
