/*
 * Fetches text and images over HTTP, picks a working server from the database, and rewrites URLs.
 * selectServer takes candidates from DBHandler and calls getUrlContent on each one's status page,
 * with retries. It hands the page to the private parsers, which read marked sections ("=...=",
 * "<version,url>", "$1$...#", "$2$...#", "$3$...#") into the ServerInfoBean. The first server that
 * passes is cached in Session under "selectedServerInfo" and returned by later calls.
 * transformUrl, encode and getUrl work on their own, apart from that flow.
 */
package com.briderix.tingshubao.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briderix.tingshubao.QuavatixApplication;
import com.briderix.tingshubao.beans.ApplicationInfoBean;
import com.briderix.tingshubao.beans.ServerInfoBean;
import com.briderix.tingshubao.exception.GetUrlContentException;
import com.briderix.tingshubao.exception.SelectServerException;

import it.sauronsoftware.base64.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetUtil {
    private static final String TAG = "NetUtil";
    
    /**
     * Reads the whole response body as text in the given charset. It returns "" when url is empty,
     * and otherwise either returns the body or throws GetUrlContentException.
     */
    public static String getUrlContent(String url, String urlEncoding) throws GetUrlContentException {
        String retVal = "";
        if (!CommonUtil.isEmpty(url)) {
            URL csvFileUrl;
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            InputStream is;
            InputStreamReader isr;
            String temp;
            StringBuffer sb;
            
            // An empty charset falls back to UTF-8, so callers may pass null or "".
            if (CommonUtil.isEmpty(urlEncoding)) {
                urlEncoding = "UTF-8";
            }
            
            try {
                csvFileUrl = new URL(url);
                connection = (HttpURLConnection) csvFileUrl.openConnection();
                CommonUtil.initConnection(connection);
                // Set after CommonUtil.initConnection, so this connect timeout is the one in
                // effect even if that helper set another.
                connection.setConnectTimeout(Constants.CONN_TIME_OUT);
                is = connection.getInputStream();
                isr = new InputStreamReader(is, urlEncoding);
                reader = new BufferedReader(isr);
                
                sb = new StringBuffer();
                while (true) {
                    temp = reader.readLine();
                    if (temp == null) break;
                    sb.append(temp);
                    // readLine drops the original line endings, so every line, the last one
                    // included, ends with Constants.SYS_NEW_LINE. For example, "a\r\nb" becomes
                    // "a" + SYS_NEW_LINE + "b" + SYS_NEW_LINE.
                    sb.append(Constants.SYS_NEW_LINE);
                }
                retVal = sb.toString();
            } catch (Throwable t) {
                LogUtil.e(TAG, "Get url content exception.", t);
                throw new GetUrlContentException(t);
            } finally {
                // Runs on success and on failure. A close or disconnect error is only logged, so
                // it never hides the exception being thrown.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Throwable t) {
                    LogUtil.w(TAG, "Release resource error.");
                }
            }
        }
        
        return retVal;
    }
    
    /**
     * Returns the cached server if one exists; otherwise it returns the first candidate whose
     * status page loads and parses, and caches it. It can return null when no candidate passes.
     */
    public static ServerInfoBean selectServer() throws SelectServerException {
        ServerInfoBean retVal = null;
        String content;
        if (!Session.hasKey("selectedServerInfo")) {
            int serverCount = DBHandler.getInstance(QuavatixApplication.getAppContext()).getServerCount();
            LogUtil.d(TAG, "serverCount : " + serverCount);
            try {
                int retryMax;
                // The loop makes at most serverCount passes, and each pass asks DBHandler for a
                // server again. The break at the end of a successful pass stops the search.
                for (int i = 0; i < serverCount; i++) {
                    try {
                        retVal = DBHandler.getInstance(QuavatixApplication.getAppContext()).getServerInfo();
                        if (retVal != null) {
                            LogUtil.d(TAG, "serverInfo : " + retVal.getServerPath());
                            
                            retryMax = Constants.RETRY_MAX;
                            content = null;
                            // With a RETRY_MAX of 3, the first two failures each sleep RETRY_WAIT
                            // and try again, and the third failure is rethrown to the catch below.
                            while (retryMax > 0) {
                                try {
                                    content = getUrlContent(retVal.getServerPath() + WebServiceUrl.CHECK_STATUS, "UTF-8");
                                    break;
                                } catch (GetUrlContentException ex) {
                                    LogUtil.w(TAG, "Retry checkStatus config content.");
                                    if (retryMax > 1) {
                                        try {
                                            Thread.sleep(Constants.RETRY_WAIT);
                                        } catch (Throwable ex2) {
                                        }
                                    } else {
                                        throw ex;
                                    }
                                }
                                retryMax --;
                            }
                            
                            // An empty body moves on to the next pass without caching this server.
                            if (!CommonUtil.isEmpty(content)) {
                                if (retVal != null) {
                                    // The config path must be set before getAppUpdateUrl runs,
                                    // because that method builds relative APK URLs from
                                    // getCfgFilePath.
                                    retVal.setCfgFilePath(getConfigFilePath(content));
                                    retVal.setApkUrl(getAppUpdateUrl(retVal, content));
                                    retVal.setNoAd(getNoAdList(content));
                                    retVal.setAdFlgs(getUseAdFlag(content));
                                    retVal.setLoadingBackImg(getLoadingBackImg(content));
                                    
                                    // The bean is cached only after every parser has run. A
                                    // getConfigFilePath failure jumps to the NotFoundException
                                    // catch, so that server is never cached.
                                    Session.put("selectedServerInfo", retVal);
                                    break; // 选择后不再进行下一个，执行后，结果即是选中的。
                                }
                            }
                        } else {
                            LogUtil.w(TAG, "serverInfo is empty.");
                        }
                    } catch (Resources.NotFoundException nfe) {
                        LogUtil.w(TAG, "Not found config file path from Server[" + retVal.getServerPath() + "].");
                        retVal = null;
                    } catch (GetUrlContentException e) {
                        LogUtil.w(TAG, "Server[" + retVal.getServerPath() + "] is invalid.");
                        DBHandler.getInstance(QuavatixApplication.getAppContext()).signServerErrorCount(retVal);
                        retVal = null;
                    } catch (Throwable e) {
                        LogUtil.e(TAG, "Get url content unknow exception.", e);
                        retVal = null;
                    }
                }
            } catch (Throwable t) {
                throw new SelectServerException(t);
            }
        } else {
            retVal = (ServerInfoBean) Session.get("selectedServerInfo");
        }
        
        return retVal;
    }
    
    public static String transformUrl(String url) {
        String retVal;
        if (CommonUtil.isEmpty(url)) {
            retVal = "";
        } else if (url.startsWith("thunder://")) {
            retVal = Base64.decode(url.replace("thunder://", ""), "gb2312");
            
            // The link is wrapped as "AA" + url + "ZZ".
            if (retVal.startsWith("AA") && retVal.endsWith("ZZ")) {
                retVal = retVal.substring(2, retVal.length() - 2);
            }
        } else {
            retVal = url;
        }
        
        return retVal;
    }
    
    /**
     * encode含中文字符与空格的字符串转换
     *
     * @param str 要转码的字符串
     * @param charset 转码使用的字符集
     */
    public static String encode(String str, String charset) throws UnsupportedEncodingException {
        // Spaces become "%20" first; then each run of CJK ideographs, full-width forms, 《, 》 or ·
        // is URL-encoded in charset, and other characters stay as they are. With UTF-8, "a 书"
        // becomes "a%20%E4%B9%A6".
        String s = str.replaceAll(" ", "%20");
        Pattern p = Pattern.compile("([\\u4e00-\\u9fa5]|[\\uff00-\\uffef]|" +
                "[\u300a\u300b" + "\u00b7])+");
        // 包括： 汉字，全角字符，书名号， 以及间隔符 \u00b7
        
        Matcher m = p.matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            // URLEncoder output never holds '$' or '\', so appendReplacement inserts it literally,
            // with no group references.
            m.appendReplacement(b, URLEncoder.encode(m.group(0), charset));
        }
        m.appendTail(b);
        return b.toString();
    }
    
    /**
     * Decodes an image from the URL's stream. It returns null for a malformed URL, an I/O error or
     * data BitmapFactory cannot decode, and closes the stream in every case.
     */
    public Bitmap getBitmapFromUrl(String imgUrl) {
        BufferedInputStream bis = null;
        Bitmap retVal = null;
        
        try {
            URL url = new URL(imgUrl);
            InputStream is = url.openConnection().getInputStream();
            bis = new BufferedInputStream(is);
            retVal = BitmapFactory.decodeStream(bis);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Throwable t) {
                    LogUtil.w(TAG, "Release resource error.");
                }
            }
        }
        return retVal;
    }
    
    private static String getConfigFilePath(String urlContent) throws Resources.NotFoundException {
        String retVal;
        Pattern pattern;
        Matcher matcher;
        
        if (CommonUtil.isEmpty(urlContent)) throw new IllegalArgumentException();
        
        // Takes the text between the first pair of '=' signs. For example, "ok=/cfg/=x" gives
        // "/cfg/", and "==" gives "".
        pattern = Pattern.compile("=(.*?)=");
        matcher = pattern.matcher(urlContent);
        if (matcher.find()) {
            retVal = matcher.group(1);
        } else {
            throw new Resources.NotFoundException();
        }
        return retVal;
    }
    
    private static String getAppUpdateUrl(ServerInfoBean selectedServer, String urlContent) {
        String retVal = "";
        Pattern pattern;
        Matcher matcher;
        ApplicationInfoBean appInfoBean;
        int currentVersion;
        
        if (CommonUtil.isEmpty(urlContent)) return retVal;
        if (selectedServer == null) throw new IllegalArgumentException();
        
        try {
            appInfoBean = CommonUtil.getCurrentAppInfo(QuavatixApplication.getAppContext());
            if (appInfoBean != null) {
                currentVersion = appInfoBean.getVersionCode();
                
                // Matches "<version,url>", for example "<25,app.apk>". A non-numeric or empty
                // version makes parseInt throw, which the catch below turns into "".
                pattern = Pattern.compile("<([0-9]*?),(.*?)>");
                matcher = pattern.matcher(urlContent);
                if  (matcher.find()) {
                    int contentVersion = Integer.parseInt(matcher.group(1));
                    LogUtil.d(TAG, "currentVersion : " + currentVersion + ", contentVersion : " + contentVersion);
                    // An update URL is returned only when the server's version is strictly higher.
                    // With versionCode 20, the tag "<25,...>" yields a URL and "<20,...>" yields
                    // "".
                    if (contentVersion > currentVersion) {
                        String url = matcher.group(2);
                        if (CommonUtil.isEmpty(url)) {
                            LogUtil.w(TAG, "Apk url is empty.");
                        } else {
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                retVal = url;
                            } else {
                                retVal = selectedServer.getServerPath() + selectedServer.getCfgFilePath() + url;
                            }
                            LogUtil.d(TAG, "Apk url : " + retVal);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LogUtil.e(TAG, "getAppVersion error.", t);
        }
        
        return retVal;
    }
    
    private static String[] getNoAdList(String urlContent) {
        String[] retVal = null;
        Pattern pattern;
        Matcher matcher;
        String noAdInfo;
        
        if (CommonUtil.isEmpty(urlContent)) throw new IllegalArgumentException();
        // Reads the first "$1$...#" section. For example, "$1$a,b#" gives {"a","b"}. With no
        // section, or an empty one, the result is null.
        pattern = Pattern.compile("\\$1\\$(.+?)#");
        matcher = pattern.matcher(urlContent);
        noAdInfo = "";
        if (matcher.find()) {
            noAdInfo = matcher.group(1);
        }
        LogUtil.d(TAG, "No ad info : " + noAdInfo);
        if (!CommonUtil.isEmpty(noAdInfo)) retVal = noAdInfo.split(",");
        
        return retVal;
    }
    
    private static boolean[] getUseAdFlag(String content) {
        boolean[] retVal = null;
        Pattern pattern;
        Matcher matcher;
        String isUseAdStr;
        boolean[] adFlgs;
        
        if (CommonUtil.isEmpty(content)) throw new IllegalArgumentException();
        
        try {
            pattern = Pattern.compile("\\$2\\$(.+?)#");
            matcher = pattern.matcher(content);
            isUseAdStr = "";
            if (matcher.find()) {
                isUseAdStr = matcher.group(1);
            }
            LogUtil.d(TAG, "Use ad flags : " + isUseAdStr);
            if (!CommonUtil.isEmpty(isUseAdStr)) {
                String[] flgs = isUseAdStr.split(",");
                int flgCount = flgs.length;
                adFlgs = new boolean[flgCount];
                for (int i = 0; i < flgCount; i++) {
                    // Boolean.valueOf is true only for "true", ignoring case. So
                    // "$2$true,no,TRUE#" gives {true,false,true}, and a value with spaces such as
                    // " true" gives false.
                    adFlgs[i] = Boolean.valueOf(flgs[i]);
                }
                retVal = adFlgs;
            }
        } catch (Throwable t) {
            LogUtil.e(TAG, "getUseAdFlag error.", t);
        }
        
        return retVal;
    }
    
    private static String[] getLoadingBackImg(String content) {
        String[] retVal = null;
        Pattern pattern;
        Matcher matcher;
        String loadingBackImgInfo;
        
        if (CommonUtil.isEmpty(content)) throw new IllegalArgumentException();
        
        try {
            // Same format as the no-ad list, but for the "$3$...#" section. The result is null
            // when the section is missing.
            pattern = Pattern.compile("\\$3\\$(.+?)#");
            matcher = pattern.matcher(content);
            loadingBackImgInfo = "";
            if (matcher.find()) {
                loadingBackImgInfo = matcher.group(1);
            }
            LogUtil.d(TAG, "Loading back img : " + loadingBackImgInfo);
            if (!CommonUtil.isEmpty(loadingBackImgInfo)) retVal = loadingBackImgInfo.split(",");
        } catch (Throwable t) {
            LogUtil.e(TAG, "getUseAdFlag error.", t);
        }
        
        return retVal;
    }
    
    
    public static URL getUrl(String contentUrl) {
        URL retVal = null;
        Pattern pattern;
        Matcher matcher;
        String protocol;
        String[] addrPort;
        String address;
        String file;
        int port;
        
        try {
            if (!CommonUtil.isEmpty(contentUrl)) {
                pattern = Pattern.compile("(.+?)://(.+?)/(.*)");
                matcher = pattern.matcher(contentUrl);
                protocol = null;
                address = null;
                port = -1;
                file = null;
                if (matcher.find()) {
                    protocol = matcher.group(1);
                    addrPort = matcher.group(2).split(":");
                    if (CommonUtil.isEmpty(addrPort)) {
                        return null;
                    } else {
                        address = addrPort[0];
                        // Without a port part, the port stays -1, which URL takes as the
                        // protocol's default port. A non-numeric port throws and leads to null.
                        if (addrPort.length >= 2) port = Integer.valueOf(addrPort[1]);
                    }
                    
                    file = matcher.group(3);
                }
                // The leading '/' is added back here, because the regex consumed it. An empty path
                // gives file "".
                retVal = new URL(protocol, address, port, CommonUtil.isEmpty(file) ? "" : "/" + file);
            }
        } catch (Throwable t) {
            LogUtil.e(TAG, "Create Url error.", t);
        } 
        
        return retVal;
    }
}
