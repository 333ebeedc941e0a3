/*
 * Turns the ranking entries from the database into the matching book records, in ranking order,
 * and broadcasts them as "rsltTopListData" under "requestTopListData". Books come from Session
 * "bookListData" when it holds any, otherwise from the database.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgTopBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.util.ArrayList;

public class GetTopListProcessor extends BaseProcessor {

    public GetTopListProcessor(Context c, Intent it) {
        super(c, it);
    }

    @Override
    public void run() {

        Intent it = new Intent("requestTopListData");
        try {

            // Stays null, and is still sent along with the success flag, when the ranking is empty
            // or no books are found.
            ArrayList<CfgBookBean> topBookList = null;
            ArrayList<CfgTopBean> topList;

            try {
                DBHandler dbHandler = DBHandler.getInstance(mContext);

                topList = dbHandler.getTopList();

                if (!CommonUtil.isEmpty(topList)) {

                    // 获取所有书籍的信息
                    ArrayList<CfgBookBean> bookList = (ArrayList<CfgBookBean>) Session
                            .get("bookListData");
                    // 如果session中不存在
                    if (CommonUtil.isEmpty(bookList)) {
                        dbHandler = DBHandler.getInstance(mContext);

                        bookList = dbHandler.getBookList();
                    }

                    // 获取到书籍时，按排行顺序查找对应书籍
                    if (!CommonUtil.isEmpty(bookList)) {

                        topBookList = new ArrayList<CfgBookBean>();

                        // For each ranking entry the first book with the same id is taken, so the
                        // work grows with rankings times books; an entry with no matching book
                        // adds nothing.
                        for (CfgTopBean topBean : topList) {
                            if (topBean != null) {

                                for (CfgBookBean bookBean : bookList) {
                                    if (bookBean != null
                                            && topBean.getBookId().equals(bookBean.getBookId())) {
                                        topBookList.add(bookBean);

                                        break;
                                    }
                                }
                            }
                        }
                    }

                }

                it.putExtra("rsltTopListData", topBookList);

                it.putExtra("rsltProcessSuccess", "");

            } catch (Throwable e) {
                // The inner catch only records the error; the outer finally is what sends the
                // broadcast in every case.
                it.putExtra("rsltProcessError", "");

                // 记录失败日志
                LogUtil.e(TAG, "GetTopListProcessor error.", e);
            }

        } finally {
            this.sendBroadcast(it);
        }
    }
}
