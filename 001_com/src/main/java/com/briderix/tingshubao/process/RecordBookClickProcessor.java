/*
 * Reports one book click, given as "paramClickedBookId", to a service obtained from BizFactory.
 * Nothing is broadcast back; an empty id or a failure is only logged.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;

/**
 * 记录书籍的点击数
 */
public class RecordBookClickProcessor extends BaseProcessor {

    /**
     * Declares its own TAG, which hides the TAG the other processors inherit.
     */
    private static final String TAG = "RecordBookClickProcessor";

    public RecordBookClickProcessor(Context c, Intent it) {
        super(c, it);
    }

    @Override
    public void run() {

        try {

            String clickedBookId = mIntent.getStringExtra("paramClickedBookId");

            if (CommonUtil.isEmpty(clickedBookId)) {
                LogUtil.w(TAG, "Clicked book id is empty.");
            } else {
                BizFactory.getSTop().recordBookClick(clickedBookId);
            }

        } catch (Throwable th) {

            LogUtil.e(TAG, "record clicked book id to my server error.", th);
        }

    }

}
