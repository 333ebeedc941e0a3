/*
 * Searches the local book list for names containing "paramSearchBookName" and broadcasts the
 * matches as "rsltSearchBookResult" under "requestSearchBook".
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;

import java.util.ArrayList;

/**
 * 查询符合条件的书籍
 */
public class SearchBookProcessor extends BaseProcessor {

    public SearchBookProcessor(Context c, Intent it) {
        super(c, it);
    }

    @Override
    public void run() {

        Intent it = new Intent("requestSearchBook");

        try {
            String searchBookName = mIntent.getStringExtra("paramSearchBookName");

            if (CommonUtil.isEmpty(searchBookName)) {
                // Thrown so that an empty query is reported through the error flag in the catch
                // below.
                throw new Exception("searchBookName is empty.");
            }

            DBHandler dbHandler = DBHandler.getInstance(mContext);
            ArrayList<CfgBookBean> bookList = dbHandler.getBookList();
            // With no books in the database the broadcast carries neither the success nor the
            // error flag.
            if (CommonUtil.isEmpty(bookList)) {
                LogUtil.d(TAG, "Search result is empty.");
            } else {
                ArrayList<CfgBookBean> searchResultList = new ArrayList<CfgBookBean>();
                for (CfgBookBean bookBean : bookList) {
                    if (bookBean != null) {
                        // A case-sensitive substring match, so part of a name matches wherever it
                        // occurs; matches keep database order.
                        if (bookBean.getBookName().indexOf(searchBookName) >= 0) {
                            searchResultList.add(bookBean);
                        }
                    }
                }

                // An empty result list is still sent with the success flag when books exist but
                // none match.
                it.putExtra("rsltSearchBookResult", searchResultList);
                it.putExtra("rsltProcessSuccess", "");
            }
        } catch (Throwable e) {

            it.putExtra("rsltProcessError", "");

            // 记录失败日志
            LogUtil.e(TAG, "SearchBookProcessor error.", e);
        } finally {
            this.sendBroadcast(it);
        }

    }

}
