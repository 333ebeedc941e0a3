/*
 * Reuses the book item flow of GetBookItemListProcessor for an entry chosen from the download
 * list. The inherited run calls this class's getBookItemList. That method turns
 * "paramDownloadBookItemBean" into the book record, puts it into the request intent as
 * "paramBookBean", and then lets the parent build the reply. It adds "rsltPlayBookItemBean", the
 * position of the downloaded item within the loaded item list.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.util.ArrayList;

/**
 * 获取已下载书籍条目列表
 */
public class GetDownloadedBookItemListProcessor extends GetBookItemListProcessor {

    public GetDownloadedBookItemListProcessor(Context c, Intent it) {
        super(c, it);
    }

    @Override
    public void run() {
        // Calling super keeps the parent's broadcast handling; run still dispatches to the
        // getBookItemList override below.
        super.run();
    }

    @Override
    protected Bundle getBookItemList() {
        // Stays null, with no error flag set, when the download bean, its book id or its book
        // record is missing, or when a step before the parent call throws.
        Bundle bundle = null;

        try {
            DownloadItemBean downloadItemBean = (DownloadItemBean) mIntent
                    .getSerializableExtra("paramDownloadBookItemBean");

            if (downloadItemBean != null) {
                String bookId = downloadItemBean.getBookId();

                if (!CommonUtil.isEmpty(bookId)) {
                    DBHandler dbHandler = DBHandler.getInstance(mContext);
                    CfgBookBean bookBean;
                    bookBean = dbHandler.getBookBeanById(bookId);

                    if (bookBean != null) {
                        // The parent reads the book from mIntent, so it must be set before the
                        // call on the next line.
                        mIntent.putExtra("paramBookBean", bookBean);

                        bundle = super.getBookItemList();
                        CfgBookItemBean bookItemBean = downloadItemBean.getBookItemBean();
                        if (bookItemBean != null) {
                            @SuppressWarnings("unchecked")
                            ArrayList<CfgBookItemBean> bookItemList = (ArrayList<CfgBookItemBean>) Session
                                    .get("bookItemListData");

                            if ((!CommonUtil.isEmpty(bookItemList))) {

                                // 查找下载条目在显示条目中的位置
                                CfgBookItemBean bookItem;
                                int index = 0;
                                int size = bookItemList.size();
                                // If no item id matches, index ends equal to size; for a five-item
                                // list with no match the reply carries 5, one past the last
                                // position.
                                for (; index < size; index++) {
                                    bookItem = bookItemList.get(index);
                                    if (bookItem != null
                                            && bookItemBean.getItemId().equals(bookItem.getItemId())) {
                                        break;
                                    }
                                }
                                bundle.putInt("rsltPlayBookItemBean", index);
                            }
                        }
                    }
                }
            }

        } catch (Throwable th) {
            // 记录失败日志
            LogUtil.e(TAG, "getBookItemList error.", th);
        }

        return bundle;
    }
}
