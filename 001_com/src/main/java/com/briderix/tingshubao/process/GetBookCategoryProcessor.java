/*
 * Reads the book category names from the local database and broadcasts them under the action
 * "requestBookCategoryData", with the success flag after a normal read or the error flag if the
 * read throws.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;

import java.util.ArrayList;

/**
 * 获取书籍分类
 */
public class GetBookCategoryProcessor extends BaseProcessor {

    public GetBookCategoryProcessor(Context c, Intent it) {
        super(c, it);
    }

    @Override
    public void run() {

        Intent it = new Intent("requestBookCategoryData");

        try {
            DBHandler dbHandler = DBHandler.getInstance(mContext);
            ArrayList<String> bookCategory = dbHandler.getBookCategory();

            it.putExtra("rsltBookCategoryData", bookCategory);
            it.putExtra("rsltProcessSuccess", "");

        } catch (Throwable e) {

            it.putExtra("rsltProcessError", "");

            // 记录失败日志
            LogUtil.e(TAG, "GetBookCategoryProcessor error.", e);
        } finally {

            // Sending in finally gives the receiver one reply whether or not the read succeeded.
            this.sendBroadcast(it);
        }
    }
}
