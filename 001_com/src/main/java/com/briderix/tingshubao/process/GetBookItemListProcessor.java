/*
 * Loads the chapter items of one book, passed in as "paramBookBean", and broadcasts them under
 * "requestBookItemListData". run only wraps getBookItemList, which builds the reply Bundle; that
 * method is protected so a subclass can change how the book is chosen. Items come from a
 * process-wide Session cache keyed "bookId:" plus the id. On a cache miss they are fetched from
 * the server and saved to the database when online, or read from the database when offline. The
 * resulting list is also stored in Session as "bookItemListData" for later readers.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.exception.UpdateBookItemListException;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.util.ArrayList;

/**
 * 获取书籍条目列表
 */
public class GetBookItemListProcessor extends BaseProcessor {

    public GetBookItemListProcessor(Context c, Intent it) {
        super(c, it);
    }

    @Override
    public void run() {

        Intent it = new Intent("requestBookItemListData");

        try {

            // getBookItemList catches its own errors and marks them in the bundle, so this catch
            // only sees failures outside it.
            Bundle bundle = this.getBookItemList();

            it.putExtras(bundle);

        } catch (Throwable e) {

            it.putExtra("rsltProcessError", "");

            // 记录失败日志
            LogUtil.e(TAG, "GetBookItemListProcessor error.", e);
        } finally {
            this.sendBroadcast(it);
        }
    }

    protected Bundle getBookItemList() {
        Bundle bundle = new Bundle();

        try {

            CfgBookBean bookBean = (CfgBookBean) mIntent.getSerializableExtra("paramBookBean");
            if (bookBean == null) {

                bundle.putString("rsltProcessError", "");
                LogUtil.w(TAG, "bookBean is empty.");
            } else {
                String bookId = bookBean.getBookId();

                ArrayList<CfgBookItemBean> bookItemList;

                // A cache hit skips both the server and the database, so a book's items stay as
                // first loaded for the rest of the process.
                if (Session.hasKey("bookId:" + bookId)) {

                    LogUtil.d(TAG, "Get book items from session.");
                    // 从session中获取
                    bookItemList = (ArrayList) Session.get("bookId:" + bookId);
                } else {
                    if (CommonUtil.isConnectInternet(mContext)) {
                        LogUtil.d(TAG, "Get book items from server.");
                        // 从服务器获取
                        bookItemList = this.updateBookItem(bookId);

                        if (!CommonUtil.isEmpty(bookItemList)) {
                            // 写入到db中
                            DBHandler dbHandler = DBHandler.getInstance(mContext);
                            dbHandler.saveBookItemList(bookBean, bookItemList);
                        }
                    } else {
                        LogUtil.d(TAG, "Get book items from local db.");
                        // 从本地db中获取
                        DBHandler dbHandler = DBHandler.getInstance(mContext);
                        bookItemList = dbHandler.getBookItemList(bookBean);
                    }

                    // Only non-empty lists are cached, so an empty result is tried again on the
                    // next request.
                    if (!CommonUtil.isEmpty(bookItemList)) {
                        // 写入到Session中
                        Session.put("bookId:" + bookId, bookItemList);
                    }
                }

                // Written on every path that gets this far, even with an empty list;
                // GetDownloadedBookItemListProcessor reads this key right after calling this
                // method.
                Session.put("bookItemListData", bookItemList);

                bundle.putSerializable("rsltBookBeanData", bookBean);

                bundle.putSerializable("rsltProcessSuccess", "");
            }

        } catch (Throwable th) {
            bundle.putString("rsltProcessError", "");

            // 记录失败日志
            LogUtil.e(TAG, "GetBookItemListProcessor error.", th);
        }

        return bundle;
    }

    /**
     * 从服务器获取书籍条目最新数据
     * 
     * @throws UpdateBookItemListException
     */
    private ArrayList<CfgBookItemBean> updateBookItem(String bookId)
            throws UpdateBookItemListException {

        // Returns null without contacting the server when bookId is empty. Every failure inside
        // the try, including the empty-list exception thrown just below, is caught and rewrapped,
        // so callers see UpdateBookItemListException.
        ArrayList<CfgBookItemBean> bookItemList = null;
        if (!CommonUtil.isEmpty(bookId)) {

            try {

                bookItemList = BizFactory.getIConfigReader().getBookItemConfig(bookId);

                if (CommonUtil.isEmpty(bookItemList)) {
                    throw new UpdateBookItemListException("Book item list is empty. bookId : " + bookId);
                }

            } catch (Throwable th) {

                LogUtil.e(TAG, "Update book item error.", th);

                throw new UpdateBookItemListException(th);
            }

        }

        return bookItemList;
    }

}
