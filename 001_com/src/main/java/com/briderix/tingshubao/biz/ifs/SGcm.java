/*
 * Registers a GCM id with app and device details, and later unregisters that same id by id alone.
 */
package com.briderix.tingshubao.biz.ifs;

import com.quavatix.util.bean.DeviceInfoBean;
import com.briderix.tingshubao.beans.ApplicationInfoBean;

/**
 * Service GCM Interface.
 */
public interface SGcm {
    void registGcmInfo(String gcmId, ApplicationInfoBean appInfo, DeviceInfoBean deviceInfo);

    void unregistGcmInfo(String gcmId);
}
