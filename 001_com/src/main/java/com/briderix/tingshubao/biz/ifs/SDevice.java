package com.briderix.tingshubao.biz.ifs;

import com.quavatix.util.bean.DeviceInfoBean;

/**
 * Service Device Save Interface.
 */
public interface SDevice {
    /**
     * Sends the given device info to the service.
     */
    void uploadDeviceInfo(DeviceInfoBean deviceInfoBean);
}
