/*
 * Loads the whole download queue from the database, stores it in Session as "allDownloadListData",
 * and checks each entry's status against the file system before broadcasting
 * "requestGetDownloadListData". While walking the queue it also collects the book record for each
 * distinct book id, in the order the ids first appear, and sends that list as "rsltBookListData".
 * Entries marked completed whose file has disappeared are reset to not downloaded, both on the
 * bean and in the database.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取下载列表
 */
public class GetDownloadListProcessor extends BaseProcessor {

    public GetDownloadListProcessor(Context c, Intent it) {
        super(c, it);
    }

    @Override
    public void run() {

        Intent it = new Intent("requestGetDownloadListData");

        try {

            DBHandler dbHandler = DBHandler.getInstance(mContext);
            // 获取最新的所有下载列表
            ArrayList<DownloadItemBean> downloadList = dbHandler.getDownloadQueue(null);
            // 将数据保存到session中
            Session.put("allDownloadListData", downloadList);

            // With an empty queue no book list extra is added, so the receiver gets only the
            // success flag.
            if (!CommonUtil.isEmpty(downloadList)) {
        
                // 用来获取所有书籍的数据
                ArrayList<CfgBookBean> bookList = new ArrayList<CfgBookBean>();
                // 避免反复读取数据库
                Map<String, CfgBookBean> bookBeanMap = new HashMap<String, CfgBookBean>();
                // map 会返回null对象
                CfgBookBean bookBean = null;
                for (DownloadItemBean downloadItemBean : downloadList) {
                    if (downloadItemBean != null) {

                        // Example: queue items for books X, X and Y cost two database lookups and
                        // give the book list [X, Y]; the second X item reuses the cached bean.
                        if (!bookBeanMap.containsKey(downloadItemBean.getBookId())) {
                            // A missing book is stored as null, so it is looked up and listed once.
                            bookBean = dbHandler.getBookBeanById(downloadItemBean.getBookId());
                            bookBeanMap.put(downloadItemBean.getBookId(), bookBean);
                            bookList.add(bookBean);
                        } else {
                            bookBean = bookBeanMap.get(downloadItemBean.getBookId());
                        }

                        String filePath = downloadItemBean.getFilePath();

                        // Here only the in-memory bean changes; the database row is left as it is,
                        // unlike in the missing-file case below.
                        if (CommonUtil.isEmpty(filePath)) {

                            // 下载文件保存路径为空，设置状态为未下载
                            downloadItemBean.setStatus(Constants.DOWNLOAD_NOT_YET);
                        } else {
                            File bookFile = new File(filePath);

                            // Only completed entries are checked on disk; entries in other states
                            // keep their status even when the file is absent.
                            if (downloadItemBean.getStatus() == Constants.DOWNLOAD_COMPLETED
                                    && !bookFile.exists()) {
                                // 下载条目设置为未下载
                                downloadItemBean.setStatus(Constants.DOWNLOAD_NOT_YET);
                                // Persists the reset so later reads of the queue match what is on
                                // disk.
                                dbHandler.updateDownloadStatus(bookBean, downloadItemBean.getBookItemBean(),
                                        Constants.DOWNLOAD_NOT_YET);

                                LogUtil.w(TAG, "Change book : " + downloadItemBean.getBookId() + " item : "
                                        + downloadItemBean.getBookItemBean().getItemId()
                                        + " state to DOWNLOAD_NOT_YET");
                            }

                        }
                    }

                }// ~ end of for loop
                it.putExtra("rsltBookListData", bookList);
            }
            it.putExtra("rsltProcessSuccess", "");
        } catch (Throwable e) {

            it.putExtra("rsltProcessError", "");
            // 记录失败日志
            LogUtil.e(TAG, "GetDownloadListProcessor error.", e);
        } finally {
            this.sendBroadcast(it);
        }
    }
}
