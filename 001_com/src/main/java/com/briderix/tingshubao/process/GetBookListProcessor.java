/*
 * Reads books from the local database, either all of them or only the type given in
 * "paramBookType", and groups them by type for an expandable list. The flat list goes to Session
 * as "bookListData". parseData then fills the two instance fields with the type names in
 * first-seen order and with a map from each type to its books. sortBookByTime orders each group
 * newest first, and both results are stored as "bookGroupData" and "bookSortedData". The
 * "requestBookListData" broadcast carries only a success or error flag; the data itself travels
 * through Session.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 获取书籍列表
 */
public class GetBookListProcessor extends BaseProcessor {

    /**
     * Type names in the order each type first appears in the database list; this fixes the group
     * order, which the HashMap below does not keep.
     */
    private ArrayList<String> mExpandBookTypeGroup = new ArrayList<String>();

    /**
     * Each type's books; these list objects are the ones sortBookByTime later sorts in place. Both
     * fields start empty for each instance and are only ever added to.
     */
    private HashMap<String, ArrayList<CfgBookBean>> mExpandBookMap = new HashMap<String, ArrayList<CfgBookBean>>();

    public GetBookListProcessor(Context c, Intent it) {
        super(c, it);
    }

    @Override
    public void run() {

        Intent it = new Intent("requestBookListData");

        try {

            String bookType = mIntent.getStringExtra("paramBookType");

            ArrayList<CfgBookBean> bookList;

            if (CommonUtil.isEmpty(bookType)) {
                // 从本地db中获取
                DBHandler dbHandler = DBHandler.getInstance(mContext);
                bookList = dbHandler.getBookList();
            } else {
                // 从本地db中获取指定分类
                DBHandler dbHandler = DBHandler.getInstance(mContext);
                bookList = dbHandler.getBookListByType(bookType);
            }

            // With an empty list nothing is written to Session, so any earlier "bookListData",
            // "bookGroupData" and "bookSortedData" stay in place, and the success flag is still
            // sent.
            if (!CommonUtil.isEmpty(bookList)) {
                // 写入到Session中
                Session.put("bookListData", bookList);
                // 按书籍更新时间，从新到旧排列
                this.parseData(bookList);
                this.sortBookByTime(mExpandBookMap);

                if (!CommonUtil.isEmpty(mExpandBookTypeGroup) && !CommonUtil.isEmpty(mExpandBookMap)) {
                    Session.put("bookGroupData", mExpandBookTypeGroup);
                    Session.put("bookSortedData", mExpandBookMap);
                }
            }

            it.putExtra("rsltProcessSuccess", "");

        } catch (Throwable e) {

            it.putExtra("rsltProcessError", "");

            // 记录失败日志
            LogUtil.e(TAG, "GetBookListProcessor error.", e);
        } finally {

            this.sendBroadcast(it);
        }
    }

    /**
     * 对可展开书籍数据进行解析
     * 
     * @param bookList
     *            可展开的书籍数据列表
     */
    private void parseData(ArrayList<CfgBookBean> bookList) {

        if (!CommonUtil.isEmpty(bookList)) {

            ArrayList<CfgBookBean> typedBookList;
            String bookType;

            for (CfgBookBean bookBean : bookList) {
                if (bookBean != null) {
                    bookType = bookBean.getType();
                    // Books with an empty type stay in the flat list but join no group. Example:
                    // types A, B, A in database order give groups [A, B], with A mapped to two
                    // books and B to one.
                    if (!CommonUtil.isEmpty(bookType)) {
                        if (mExpandBookMap.containsKey(bookType)) {
                            typedBookList = mExpandBookMap.get(bookType);
                        } else {
                            typedBookList = new ArrayList<CfgBookBean>();
                            mExpandBookMap.put(bookType, typedBookList);
                            mExpandBookTypeGroup.add(bookType);
                        }

                        typedBookList.add(bookBean);
                    }
                }
            }
        }
    }

    /**
     * 按照更新时间，从新到旧排列
     * 
     * @param bookMap
     */
    private void sortBookByTime(HashMap<String, ArrayList<CfgBookBean>> bookMap) {
        if (!CommonUtil.isEmpty(bookMap)) {
            Set<String> keySet = bookMap.keySet();
            Iterator<String> iterator = keySet.iterator();
            BookComparator bookComparator = new BookComparator();
            String bookKey;
            while (iterator.hasNext()) {
                bookKey = iterator.next();
                if (!CommonUtil.isEmpty(bookKey)) {
                    ArrayList<CfgBookBean> bookList = bookMap.get(bookKey);
                    // Collections.sort is stable, so books with equal dates keep their database
                    // order within a group.
                    Collections.sort(bookList, bookComparator);
                }
            }

        }

    }

    private class BookComparator implements Comparator<CfgBookBean> {

        private final SimpleDateFormat dateFormat;

        public BookComparator() {
            // parse(String) reads only a leading year-month-day part; any text after it in the
            // update time is ignored.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }

        @Override
        public int compare(CfgBookBean object1, CfgBookBean object2) {

            // object2 is compared against object1, so later dates sort first. A missing or
            // unparseable date is logged and gives 0, which treats the pair as equal.
            int compareResult = 0;
            try {

                // 按照更新时间从新到旧
                compareResult = (dateFormat.parse(object2.getUpdateTime()))
                        .compareTo(dateFormat.parse(object1.getUpdateTime()));

            } catch (Throwable th) {

                LogUtil.e("BookComparator", "BookComparator error.", th);
            }

            return compareResult;
        }

    }

}
