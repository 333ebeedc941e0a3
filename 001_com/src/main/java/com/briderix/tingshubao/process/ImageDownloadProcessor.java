/*
 * Keeps the loading-screen background image in the app's private files in step with the server
 * configuration. After a three-second delay it compares the version in the Session server info
 * with the one saved in the SharedPreferences "TingShuBao". On a mismatch with an active Wi-Fi
 * connection, it downloads the image to a temporary file, renames it to "loading_bg.png" and saves
 * the new version. When the server lists no image, the local image and the saved version are
 * removed. A static flag lets only one run proceed at a time; other runs return at once.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briderix.tingshubao.beans.ServerInfoBean;
import com.briderix.tingshubao.exception.DownloadImageException;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * image下载
 */
public class ImageDownloadProcessor extends BaseProcessor {

    /**
     * Shared by all instances: run reads and sets it inside the class lock and clears it in its
     * finally. setRun is public, so other code can change it too.
     */
    private static boolean isRun = false;

    public ImageDownloadProcessor(Context c, Intent it) {
        super(c, it);
    }

    public static boolean isRun() {
        return isRun;
    }

    public static void setRun(boolean isRun) {
        ImageDownloadProcessor.isRun = isRun;
    }

    @Override
    public void run() {

        // The check and the set happen under one lock, so two threads cannot both see false and
        // both start; a second caller returns without waiting.
        synchronized (ImageDownloadProcessor.class) {
            if (isRun()) {
                LogUtil.d(TAG, "ImageDownloadProcessor is running.");
                return;
            } else {
                LogUtil.d(TAG, "Download image start.");
                setRun(true);
            }
        }

        try {
            // 延时3秒时间
            Thread.sleep(3000);

            LogUtil.d(TAG, "ImageDownloadProcessor 1.");

            // Returning here still runs the finally below, which clears the flag; the closing
            // "Download image end." log is skipped on every early return.
            if (!Session.hasKey("selectedServerInfo")) {
                return;
            }

            LogUtil.d(TAG, "ImageDownloadProcessor 2.");

            ServerInfoBean serverInfo = (ServerInfoBean) Session.get("selectedServerInfo");

            LogUtil.d(TAG, "ImageDownloadProcessor 3.");

            SharedPreferences sp = mContext.getSharedPreferences("TingShuBao",
                    Context.MODE_PRIVATE);

            // getLoadingBackImg() is used as a pair: element 0 is the version compared with this
            // stored value, and element 1 is the path appended to the server and config paths to
            // form the URL.
            String localImgVersion = sp.getString("keyLoadingBackImgVersion", "");
            LogUtil.d(TAG, "Local back image Version : " + localImgVersion);

            // 判断是否需要更该back img
            if (!CommonUtil.isEmpty(serverInfo.getLoadingBackImg())) {

                // 判断本地和server端的version
                if (!serverInfo.getLoadingBackImg()[0].equals(localImgVersion)) {

                    // 如果本地和server version不相同，判断网络是否是wifi的
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when no network is active, so the null
                    // check comes before the state and type checks.
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    // 当前网络可用，而且网络类型是wifi
                    if (activeNetInfo != null
                            && NetworkInfo.State.CONNECTED == activeNetInfo.getState()
                            && "WIFI".equals(activeNetInfo.getTypeName())) {

                        LogUtil.d(TAG, "Will download back image .");

                        // 下载背景图片
                        this.download(serverInfo.getServerPath() + serverInfo.getCfgFilePath()
                                + serverInfo.getLoadingBackImg()[1]);

                        LogUtil.d(TAG, "Download back image success.");

                        // The version is saved only after download returns without throwing, so a
                        // failed download is tried again on a later run; commit writes
                        // synchronously.
                        sp.edit()
                                .putString("keyLoadingBackImgVersion",
                                        serverInfo.getLoadingBackImg()[0]).commit();
                    } else {
                        LogUtil.d(TAG, "Network is not wifi.");
                        return;
                    }
                }

            } else {
                // 没有背景图片配置，延时3秒，删除本地已下载的图片
                Thread.sleep(3000);

                // deleteFile returns false rather than throwing when the file is absent, so this
                // step also works when no image was ever downloaded.
                mContext.deleteFile("loading_bg.png");
                sp.edit().remove("keyLoadingBackImgVersion").commit();
                return;
            }

        } catch (Throwable th) {

            // Removes a partial temporary file; "loading_bg.png" itself is only affected if the
            // failure came during the rename step.
            mContext.deleteFile("loading_bg_tmp.png");
            // 记录失败日志
            LogUtil.e(TAG, "Download back image failed.", th);
        } finally {

            setRun(false);
        }

        LogUtil.d(TAG, "Download image end.");
    }

    /**
     * 从服务器下载背景图片
     * 
     * @throws DownloadImageException
     */
    private void download(String downloadUrl) throws DownloadImageException {

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        try {

            // Writes to "loading_bg_tmp.png" first and replaces "loading_bg.png" only after the
            // whole body has been copied, so a broken transfer leaves the old image in place.
            // Every failure, including a failed rename, is rethrown wrapped in
            // DownloadImageException.
            URL imgUrl = new URL(downloadUrl);

            connection = (HttpURLConnection) imgUrl.openConnection();
            CommonUtil.initConnection(connection);

            connection.setConnectTimeout(Constants.CONN_TIME_OUT);

            is = connection.getInputStream();

            if (null != is) {
                // 获取tmp文件输出流
                os = mContext.openFileOutput("loading_bg_tmp.png",
                        Context.MODE_PRIVATE);

                byte[] tmp = new byte[Constants.CACHE_SIZE];
                int readNum = 0;

                while ((readNum = is.read(tmp)) != -1) {
                    os.write(tmp, 0, readNum);
                }

                os.flush();

                // Closed and set to null before the rename, so the file is complete on disk and
                // the finally block does not close it a second time.
                os.close();
                os = null;

                // 将temp文件修改成正式文件
                File imgTmpFile = mContext.getFileStreamPath("loading_bg_tmp.png");

                if (imgTmpFile.exists()) {
                    // Deleting first frees the target name for renameTo; if the rename then fails,
                    // no image is left, and run does not save the version.
                    mContext.deleteFile("loading_bg.png");

                    File newImgFile = mContext.getFileStreamPath("loading_bg.png");
                    boolean optionResult = imgTmpFile.renameTo(newImgFile);

                    if (!optionResult) {
                        throw new DownloadImageException("Rename failed.");
                    }
                }

            }

        } catch (Throwable downloadEx) {
            throw new DownloadImageException(downloadEx);
        } finally {
            // Close errors are dropped so they cannot replace an exception already on its way out.
            try {
                if (null != is) {
                    is.close();
                }

                if (null != os) {
                    os.close();
                }

                if (null != connection) {
                    connection.disconnect();
                }
            } catch (Throwable th) {
            }
        }

    }
}
