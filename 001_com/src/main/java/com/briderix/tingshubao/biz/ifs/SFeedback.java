/*
 * Sends user feedback together with device details; the boolean return reports the outcome.
 */
package com.briderix.tingshubao.biz.ifs;

import com.quavatix.util.bean.DeviceInfoBean;
import com.quavatix.util.bean.FeedbackBean;

public interface SFeedback {
    public boolean sendFeedback(DeviceInfoBean deviceInfo, FeedbackBean feedback);
}
