/*
 * Static helpers for an Android audiobook app: emptiness checks, toasts, telephony and storage
 * queries, MD5 hashing, dip/px conversion, network state, flags read from server info held in
 * Session, per-book playback position in shared preferences, and JNI methods for connection setup
 * and encrypt/decrypt. Class initialization first computes APP_MD5 from the package signature via
 * getSign and getBytesMD5, then loads the "quavatix" native library, so the application context
 * must exist before the class is first touched. Several helpers only work after other code has put
 * values into Session (screen density, selected server info, ad-wall flag). Session and the
 * "playerStatus" preferences are the only shared state.
 */
package com.briderix.tingshubao.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quavatix.util.bean.DeviceInfoBean;
import com.briderix.tingshubao.QuavatixApplication;
import com.briderix.tingshubao.beans.ApplicationInfoBean;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.ServerInfoBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 常用工具类。
 */
public final class CommonUtil{
	/**
	 * Some log calls append the method name after the trailing dot, e.g.
	 * "TingShuBaoCommonUtil.getLocalIpAddress"; the rest log with the bare tag.
	 */
	private static final String TAG = "TingShuBaoCommonUtil.";
	
	/**
	 * Field initializers run in textual order, so this runs before the native library is loaded;
	 * if the signature cannot be read, getSign gives null, getBytesMD5 gives null, and the field
	 * stays null for the life of the process.
	 */
	private static final String APP_MD5 = CommonUtil.getBytesMD5(CommonUtil.getSign(QuavatixApplication.getAppContext()));
	
	static{
		// Must succeed before any native method runs; a load failure surfaces during class
		// initialization and leaves every method of the class unusable, not only the native ones.
		System.loadLibrary("quavatix");
	}
	
	/**
	 * 判断字符串是否为空。
	 * 
	 * @param str 要判断的字符串。
	 * @return true:空 false:非空。
	 */
	public static boolean isEmpty(final String str){
		// Null and "" count as empty; a whitespace-only string does not, use isEmptyTrim for that.
		return (null == str || "".equals(str));
	}
	
	/**
	 * 判断List是否为空。
	 * 
	 * @param list 要判断的字符串列表。
	 * @return true:空 false:非空。
	 */
	public static boolean isEmpty(final List<?> list){
		return (null == list || list.isEmpty());
	}
	
	/**
	 * 判断Set是否为空。
	 * 
	 * @param set 要判断的Set。
	 * @return true:空 false:非空。
	 */
	public static boolean isEmpty(final Set<?> set){
		return (null == set || set.isEmpty());
	}
	
	/**
	 * 判断数组是否为空。
	 * 
	 * @param strings 要判断的字符串数组。
	 * @return true:空 false:非空。
	 */
	public static boolean isEmpty(final Object[] strings){
		return (null == strings || strings.length <= 0);
	}
	
	/**
	 * 判断boolean数组是否为空。
	 * 
	 * @param boolArr 要判断的boolean数组。
	 * @return true:空 false:非空。
	 */
	public static boolean isEmpty(final boolean[] boolArr){
		return (null == boolArr || boolArr.length <= 0);
	}
	
	/**
	 * 判断byte数组是否为空。
	 * 
	 * @param byteArr 要判断的字节数组。
	 * @return true:空 false:非空。
	 */
	public static boolean isEmpty(final byte[] byteArr){
		return (null == byteArr || byteArr.length <= 0);
	}
	
	/**
	 * 判断Map类型是否为空。
	 * 
	 * @param map 要判断的Map。
	 * @return true:空 false:非空。
	 */
	public static boolean isEmpty(final Map<?, ?> map){
		return (null == map || map.size() <= 0);
	}
	
	/**
	 * 判断字符串是否为空（去掉空格后判断）。
	 * 
	 * @param str 要判断的字符串。
	 * @return true:空 false:非空。
	 */
	public static boolean isEmptyTrim(final String str){
		// A string of only spaces or tabs counts as empty here, e.g. "  " gives true.
		return (null == str || "".equals(str) || "".equals(str.trim()));
	}
	
	/**
	 * 显示长时间Toast。
	 * 
	 * @param act Activity for show toast.
	 * @param strMsg 要显示的内容。
	 */
	public static void showToastLong(Context act, final String strMsg) {
		// A null context or an empty message shows nothing and raises no error.
		if (null != act && !CommonUtil.isEmpty(strMsg)){
			showToast(act, strMsg, Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * 显示长时间Toast。
	 * 
	 * @param context 上下文。
	 * @param msgResId 要显示的消息资源ID。
	 */
	public static void showToastLong(Context context, final int msgResId) {
		if (null != context){
			// The resource is resolved before the empty check, so an invalid ID throws from
			// getString instead of being skipped.
			showToastLong(context, context.getResources().getString(msgResId));
		}
	}
	
	/**
	 * 显示短时间Toast。
	 * 
	 * @param act Activity for show toast.
	 * @param strMsg 要显示的内容。
	 */
	public static void showToastShort(Context act, final String strMsg) {
		if (null != act && !CommonUtil.isEmpty(strMsg)){
			showToast(act, strMsg, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 显示短时间Toast。
	 * 
	 * @param context 上下文。
	 * @param msgResId 要显示的消息资源ID。
	 */
	public static void showToastShort(Context context, final int msgResId) {
		if (null != context){
			showToastShort(context, context.getResources().getString(msgResId));
		}
	}
	
	/**
	 * 显示Toast。
	 * 
	 * @param act Activity for show toast.
	 * @param msg 要显示的内容。
	 * @param timeType 时间类型。
	 */
	public static void showToast(Context act, final String msg, final int timeType){
		if (null != act && !CommonUtil.isEmpty(msg)){
			// timeType goes to Toast.makeText unchecked and is expected to be Toast.LENGTH_SHORT
			// or Toast.LENGTH_LONG.
			Toast tst = Toast.makeText(act, msg, timeType);
			tst.show();
		}
	}
	
	/**
	 * 获取移动网络码。
	 * 
	 * @param c Context for get manager.
	 * @return 网络码，取运营商码的最后两位。
	 */
	public static String getMNC(Context c){
		// Three outcomes: null for a null context, "" when the operator string is empty, otherwise
		// its last two characters, e.g. "12345" gives "45"; a one-character value is returned
		// unchanged.
		String strMNC = null;
		if (null == c){
			strMNC = null;
		} else {
            TelephonyManager tm =
	                (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            strMNC = tm.getNetworkOperator();
            if (CommonUtil.isEmpty(strMNC)){
            	strMNC = "";
            }else{
                if (!CommonUtil.isEmpty(strMNC)){
                    int iLen = strMNC.length();
                    if (iLen >= 2){
                    	// 获取最后两位。
                    	strMNC = strMNC.substring(iLen - 2, iLen);
                    }
                }
            }
		}
		return strMNC;
	}
	
	
    /**
     * 获取Sim卡运营商
     *
     * @param c Context对象。
     * @return 返回运营商。
     */
    public static String getSimOperator(Context c){
    	// A null context yields "", never null; otherwise the telephony value is returned as is.
    	String strOperator = "";
        if (null == c) {
        	strOperator = "";
        } else {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            strOperator = tm.getSimOperator();
        }
        return strOperator;
    }
	
    /**
     * 判断是否有Sim卡。
     * 
     * @param c Context for get manager.
     * @return true:有。 false:无。
     */
	public static boolean hasSimCard(Context c){
		boolean hasSimCard = false;
        if (null == c){
		    hasSimCard = false;
        }else{
            TelephonyManager tm =
		    (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            // Only ABSENT and UNKNOWN count as no card; every other state, including PIN or
            // network-locked states, counts as a card being present.
            int simState = tm.getSimState();
            switch (simState){
                case TelephonyManager.SIM_STATE_ABSENT:
			    hasSimCard = false;
			    break;
                case TelephonyManager.SIM_STATE_UNKNOWN:
			    hasSimCard = false;
			    break;
                default:
			    hasSimCard = true;
			    break;
            }
        }
		return hasSimCard;
	}
	
	/**
	 * 判断是否有SdCard。
	 * 
	 * @return true:有。 false:无。
	 */
	public static boolean hasSdcard(){
		boolean bHasSdcard = false;
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or a removed card both give false.
        if (Environment.MEDIA_MOUNTED.equals(status)){
        	bHasSdcard = true;
        }else{
        	bHasSdcard = false;
        }
        return bHasSdcard;
	}
	
	/**
	 * 获取Sd卡剩余空间。
	 * 
	 * @return 可用空间，路径为空时返回0。
	 */
	public static long getSdcardFreeSize(){
		long freeSize = 0L;
		String sdcard = Environment.getExternalStorageDirectory().getPath();
        if (CommonUtil.isEmpty(sdcard)){
        	freeSize = 0L;
        }else{
            File file = new File(sdcard);
            StatFs statFs = new StatFs(file.getPath());
        	long blockSize = statFs.getBlockSize();
        	long freeBlocks = statFs.getAvailableBlocks();
        	// Four blocks are held back from the free count; with 4096-byte blocks and 1000
        	// available blocks the result is 996 * 4096 = 4079616 bytes. Fewer than four available
        	// blocks give a negative size.
        	freeBlocks -= 4;
        	freeSize = freeBlocks * blockSize;
        }
        return freeSize;
	}
	
	/**
	 * 令牌设置，页面跳转中的token。
	 * 
	 * @param c Context. 
	 * @param it Intent. 
	 */
	public static void tokenIntent(Context c, Intent it){
		if (null != c && null != it){
			// The caller's class name plus a random UUID forms one key; the same string is written
			// as the "tokenId" extra and as a Session key mapped to "", so the two can be matched
			// later.
			String token = UUID.randomUUID().toString();
			it.putExtra("tokenId", c.getClass().getName() + token);
			Session.put(c.getClass().getName() + token, "");
		}
	}
	
	/**
	 * 判断是否为有效的手机号码。
	 * 
	 * @param strMobilePhone 要判断的手机号码。
	 * @return 是否为有效手机号码。 true:有效。 false:无效。
	 */
	public static boolean isMobilePhoneNum(final String strMobilePhone){
		boolean isMobilePhone = false;
		if (CommonUtil.isEmpty(strMobilePhone)){
			isMobilePhone = false;
		}else{
	        // matches() must consume the whole string, so exactly eleven ASCII digits pass:
	        // "12345678901" is true, while ten digits, spaces or a leading "+" are false.
	        Pattern p = Pattern.compile("[0-9]{11}");
	        Matcher m = p.matcher(strMobilePhone);
	        isMobilePhone = m.matches();
		}
        return isMobilePhone;
	}
	
	/**
	 * 关闭软键盘。
	 * 
	 * @param c 上下文。
	 */
	public static void closeSoftKeyboard(final Activity c){
		if (c != null){
			try{
				InputMethodManager ims = 
					(InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus is null when no view has focus; that exception, like any other
				// failure here, is swallowed and the keyboard state is left as it was.
				ims.hideSoftInputFromWindow(c.getCurrentFocus()
						.getWindowToken(), 0);
			} catch (Throwable e){
				
			}
		}
	}
	
	/**
	 * 清理系统缓存。
	 */
	public static void clearSystemCache(){
		// Session also holds the keys this class reads (screenDensityPx, selectedServerInfo,
		// canUpdateFlg, adwallHasUninstallApp), so dip2px, canUpdate and the ad flags depend on
		// them being stored again afterwards.
		Session.clear();
	}
	
	/**
	 * MD5加密。
	 * 
	 * @param str 要进行MD5加密的字符串。
	 * @return 加密后的MD5字符串。小写
	 * @throws NoSuchAlgorithmException 加密异常。
	 * @throws UnsupportedEncodingException 不支持编码类型。
	 */
	public static String md5Encryption(final String str) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		String strEncryPwd = "";
		// Null, empty or whitespace-only input returns "" without hashing, so a single space does
		// not yield the digest of a space.
		if (!isEmptyTrim(str)){
			MessageDigest messagedigest = MessageDigest
					.getInstance("MD5");
			messagedigest.reset();
			// Text is encoded as UTF-8 before hashing, so the digest of non-ASCII text does not
			// depend on the device's default charset.
			byte byteArray[] = messagedigest.digest(str.getBytes("UTF-8"));
			StringBuffer md5StrBuff = new StringBuffer();
			for (int i = 0; i < byteArray.length; i++){
				// Bytes below 0x10 give a single hex digit, so a leading zero is added to keep two
				// characters per byte and 32 in total; e.g. byte 0x0A becomes "0a", not "a".
				if (Integer.toHexString(0xff & byteArray[i]).length() == 1){
					md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
				}else{
					md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
				}
			}
			strEncryPwd = md5StrBuff.toString().toLowerCase(Locale.getDefault());
		}
		return strEncryPwd;
	}

	/**
	 * 获取本机Ip地址。
	 * 
	 * @return Ip地址。
	 */
	public static String getLocalIpAddress() {
		StringBuilder strIp = new StringBuilder();
		try {
			// Returns on the first non-loopback address in interface enumeration order, which may
			// be IPv4 or IPv6; "" when none is found or on SocketException.
			for (Enumeration<NetworkInterface> en = 
				NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						strIp.append(inetAddress.getHostAddress().toString());
						return strIp.toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG + "getLocalIpAddress", ex.toString());
		}
		
		return strIp.toString();
	}

	/**
	 * 判断字符串长度是否超过设置长度。
	 * 
	 * @param str 字符串。
	 * @param mLength 最大长度。
	 * @return true:超过 false:不超过。
	 */
	public static boolean isOverLength(String str, int mLength) {
		boolean overLength = false;
		if (!CommonUtil.isEmpty(str)) {
			// getBytes uses the platform default charset, so the limit is in bytes, not
			// characters; under UTF-8 three Chinese characters are 9 bytes. Null or empty input is
			// never over length.
			byte[] infoByte = str.getBytes();
			if (infoByte.length > mLength) {
				overLength = true;
			}
		}
		return overLength;
	}
	
	/**
	 * 截取字符串。
	 * 
	 * @param str 要截取的字符串。
	 * @param mLength 截取长度。
	 * @return 截取后结果。
	 */
	public static String subStringByByte(String str, int mLength) {
		String strInfo = "";
		if (!CommonUtil.isEmpty(str)) {
			// A character is added while the bytes collected so far are below mLength, so a final
			// multi-byte character can overshoot the limit. Trace "abcdef" with 3: a, b and c are
			// added at sizes 0, 1 and 2, then size 3 stops adding, giving "abc...".
			for (int i = 0; i < str.length(); i++) {
				byte[] currByte = strInfo.getBytes();
				if (currByte.length < mLength) {
					strInfo += str.substring(i, i + 1);
				}
			}
			// "..." is appended to every non-empty input, even one that fit entirely, e.g. "ab"
			// with 5 gives "ab...".
			strInfo += "...";
		}
		return strInfo;
	}
	
    /**
     * 段落首行缩进（加一个制表符）。
     * 
     * @param str 原字符串。
     * @return 缩进后字符串。
     */
    public static String firstIndentString(final String str){
    	// String concatenation turns a null argument into "\tnull".
    	return "\t" + str;
    }
    
    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     * 
     * @param dipValue dip。
     * @return 转换后px。
     */
	public static int dip2px(float dipValue){
		// A Float must already be in Session under "screenDensityPx"; if it is absent, unboxing
		// null throws NullPointerException. Adding 0.5 before the int cast rounds non-negative
		// results to the nearest integer: 11 dip at density 1.5 gives 16.5 + 0.5 = 17.
		float scale = (Float)Session.get("screenDensityPx");
		return (int) (dipValue * scale + 0.5f);
		
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dip 的单位。
	 * 
	 * @param pxValue px。
	 * @return 转换后dip。
	 */
	public static int px2dip(float pxValue){
		float scale = (Float) Session.get("screenDensityPx");
		// Same Session precondition as dip2px; 100 px at density 1.5 gives 66.67 + 0.5, truncated
		// to 67.
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * 数组转换为ContentValues。
	 * 
	 * @param strArr 二位数组。
	 * @return ContentValues。
	 */
	public static ContentValues toContentValues(final String[][] strArr){
		ContentValues contentValues = null;
		// Null or empty input gives an empty ContentValues, never null. Each row needs at least
		// two entries, index 0 as key and index 1 as value; extra entries are ignored and a
		// repeated key keeps the last value.
		if (CommonUtil.isEmpty(strArr)){
		    contentValues = new ContentValues();
		}else{
			contentValues = new ContentValues();
            int len = strArr.length;
            for (int i = 0; i < len; i++){
                contentValues.put(strArr[i][0], strArr[i][1]);
            }
		}
		return contentValues;
	}
	
	/**
	 * 字符串转换为日期。
	 * 
	 * @param strDate 字符串日期。格式为“yyyy/MM/dd”。
	 * @return Date。
	 */
	public static Date str2Date(final String strDate){
		Date date = null;
		if (CommonUtil.isEmpty(strDate)){
			date = null;
		}else{
            SimpleDateFormat simpleDateFormat = 
            	new SimpleDateFormat("yyyy/MM/dd");
            try{
            	date = simpleDateFormat.parse(strDate);
            }catch(Exception e){
    	    	date = null;
            }
		}
		return date;
	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 * 
	 * @param dipValue
	 * @param metric
	 * @return
	 */
	public static int dip2px(float dipValue, DisplayMetrics metric) {
		// Density comes from the caller's DisplayMetrics, so this works even when screenDensityPx
		// is not in Session; rounding matches the one-argument overload.
		float scale = metric.density;
		return (int) (dipValue * scale + 0.5f);
		
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dip 的单位。
	 * 
	 * @param pxValue
	 * @param metric
	 * @return
	 */
	public static int px2dip(float pxValue, DisplayMetrics metric) {
		
		float scale = metric.density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 是否网络可用。
	 * 
	 * @param context 上下文。
	 * @return true:可用。 false:不可用。
	 */
	public static boolean isConnectInternet(Context context) {
		// The context must be non-null. Only mobile and Wi-Fi are checked: true if either is
		// CONNECTED, so a device online through another network type reports false.
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean mobileConnectFlg = false;
		boolean wifiConnectFlg = false;
		NetworkInfo mobNetInfo = conManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // mobile
																	// 网路接口
		if (mobNetInfo != null) {
			NetworkInfo.State mobile = mobNetInfo.getState(); // 获取移动网络状态
			if (mobile == NetworkInfo.State.CONNECTED) {
				mobileConnectFlg = true;
			}
		}

		NetworkInfo wifiNetInfo = conManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // wifi
		if (wifiNetInfo != null) {
			NetworkInfo.State wifi = wifiNetInfo.getState(); // 获取wifi网络状态
			if (wifi == NetworkInfo.State.CONNECTED) {
				wifiConnectFlg = true;
			}
		}
		return (mobileConnectFlg | wifiConnectFlg);
	}

	/**
	 * 获取应用文件路径，不存在时创建。
	 * 
	 * @return 文件路径。
	 * @throws IOException IO异常。
	 */
	public static String getAppFilePath() throws IOException {
		// The mkdirs result is not checked, so the path is returned even if the directory could
		// not be created; the trailing "/" lets callers append a file name directly.
		File appFile = new File(Constants.APP_FILE_PATH);
		if (!appFile.exists()) {
			appFile.mkdirs();
		}
		return appFile.getPath() + "/";
	}

	/**
	 * Check is or not local file path.
	 * 
	 * @param strUrl Url
	 * @return true:local false:not local.
	 */
	public static boolean isLocalFilePathUrl(final String strUrl) {
		// A plain prefix match against Constants.APP_FILE_PATH, with no path normalisation.
		return !isEmpty(strUrl) && strUrl.startsWith(Constants.APP_FILE_PATH);
	}

	/**
	 * 获取当前应用程序信息。
	 * 
	 * @param c 上下文。
	 * @return 应用程序信息。
	 */
	public static ApplicationInfoBean getCurrentAppInfo(Context c) {
		// Null for a null context or when the package lookup fails; failures are logged, not
		// thrown.
		ApplicationInfoBean appInfo = null;
		if (null == c) {
			appInfo = null;
		} else {
			try {
				PackageInfo _pkgInfo = c.getPackageManager()
						.getPackageInfo(c.getPackageName(), 0);
				if (null != _pkgInfo) {
					appInfo = new ApplicationInfoBean();
					appInfo.setPackageName(_pkgInfo.packageName);
					appInfo.setVersionCode(_pkgInfo.versionCode);
					appInfo.setVersionName(_pkgInfo.versionName);
				}
			} catch (Throwable e) {
				Log.e(TAG + "getCurrentAppInfo", "Get current package error.", e);
			}
		}
		return appInfo;
	}
	
	/**
	 * 是否是模拟器。
	 * 
	 * @param c Context。
	 * @return true:模拟器。 false:非模拟器。
	 */
	public static boolean isSimulator(Context c){
		// 是否是模拟器。
        TelephonyManager mTelephonyMgr = (TelephonyManager) 
            c.getSystemService(Context.TELEPHONY_SERVICE);
		// The joined Build fields are only logged; the result rests on the telephony device ID and
		// Build.MODEL alone. The context must be non-null.
		String str = Build.MODEL + "," + Build.BRAND + "," + Build.DEVICE + ","
	             + Build.ID + "," + Build.PRODUCT + "," + Build.TAGS
	             + "," + Build.TYPE + "," + Build.USER;
	    LogUtil.d(TAG, str);
	    return "000000000000000".equals(mTelephonyMgr.getDeviceId())
	            || "sdk".equals(Build.MODEL);
	}

	/**
	 * return 将字符串以字节累加，生成一个long类型的整数.
	 * 
	 * @param str
	 *            String
	 * @return long
	 */
	public static long string2Long(String str) {
		// Sums signed bytes in the default charset, so bytes of non-ASCII text are negative and
		// lower the total. Order is lost: "ab" and "ba" both give 97 + 98 = 195.
		long result = 0L;
		if (!isEmpty(str)) {
			byte[] bts = str.getBytes();
			for (int i = 0; i < bts.length; i++) {
				result += bts[i];
			}
		}
		return result;
	}

	/**
	 * 判断是否使用头部广告。
	 * 
	 * @return true:使用 false:未使用。
	 */
    public static boolean isUseBanner(){
    	// False when no server info is stored under "selectedServerInfo"; a value of another type
    	// throws ClassCastException. isUseWall and isFreeWall follow the same rule.
    	ServerInfoBean selectedServerInfo = (ServerInfoBean)Session.get("selectedServerInfo");
    	if (null == selectedServerInfo){
    		return false;
    	} else {
    		return selectedServerInfo.isUseBanner();
    	}
    }
    
	/**
	 * 判断是否使用广告墙。
	 * 
	 * @return true:使用 false:未使用。
	 */
    public static boolean isUseWall(){
    	ServerInfoBean selectedServerInfo = (ServerInfoBean)Session.get("selectedServerInfo");
    	if (null == selectedServerInfo){
    		return false;
    	} else {
    		return selectedServerInfo.isUseWall();
    	}
    }
    
	/**
	 * 是否免费广告墙。
	 * 
	 * @return true:免费。 false:积分。
	 */
    public static boolean isFreeWall(){
    	ServerInfoBean selectedServerInfo = (ServerInfoBean)Session.get("selectedServerInfo");
    	if (null == selectedServerInfo){
    		return false;
    	} else {
    		return selectedServerInfo.isFreeWall();
    	}
    }
    
    /**
     * 判断广告墙中是否有还没下载的程序。
     * 
     * @return true有。false没有。
     */
    public static boolean hasUninstallAppsInAdwall(){
    	// A missing key gives false instead of reaching the Boolean cast.
    	if (!Session.hasKey("adwallHasUninstallApp")){
    		return false;
    	}else{
    		return (Boolean)Session.get("adwallHasUninstallApp");
    	}
    }
    
	/**
	 * 通过渠道判断是否需要更新。
	 * 
	 * @return true:需要 false:不需要。
	 */
	public static boolean canUpdate() {
		// Any cached answer under "canUpdateFlg" wins; the lookup below runs only while that key
		// holds null.
		Object flg = Session.get("canUpdateFlg");
		if (null != flg) {
			return (Boolean) flg;
		}
		// Starts true: with no noAd list or no CHANNEL meta-data the answer stays true and is not
		// cached, so the check repeats on the next call. Missing server info gives false, also
		// uncached.
		boolean ret = true;
		try {
			ServerInfoBean selectedServerInfo = (ServerInfoBean) Session
					.get("selectedServerInfo");

			if (null == selectedServerInfo) {
				ret = false;
			} else {
				String[] ad = selectedServerInfo.getNoAd();

                if (!isEmpty(ad)){
                    Context context = QuavatixApplication.getAppContext();
                    PackageManager localPackageManager = context
            				.getPackageManager();
                    ApplicationInfo localApplicationInfo = localPackageManager
            				.getApplicationInfo(context.getPackageName(),
            						PackageManager.GET_META_DATA);

            		// metaData is null when the manifest has no meta-data; the resulting exception
            		// is caught below and the method returns true, since ret is still true at that
            		// point.
            		Object objChannelId = localApplicationInfo.metaData.get("CHANNEL");
            		String strChannelId = (null == objChannelId) ? "" : objChannelId.toString();
            		if (!isEmpty(strChannelId)) {
            			PackageInfo pi = localPackageManager.getPackageInfo(
            					context.getPackageName(), 0);
            			int versionCode = pi.versionCode;

            			// The compared key is "<channel>_<versionCode>", e.g. channel "abc" with
            			// versionCode 12 gives "abc_12"; any equal entry in getNoAd() turns
            			// updates off.
            			strChannelId += "_" + versionCode;
            			LogUtil.d(TAG, "Local chanel info : "
            					+ strChannelId);
            			int len = ad.length;
            			for (int i = 0; i < len; i++) {
            				if (strChannelId.equals(ad[i])) {// 不需要更新
            					ret = false;
            					break;
            				}
            			}
            			LogUtil.d(TAG, "Need update flag : " + ret);
            			// Caching happens only on this path, once a channel value exists.
            			Session.put("canUpdateFlg", ret);
            		}
        		}
			}
		} catch (Throwable e) {
			LogUtil.e(TAG, "isUseAd error.", e);
		}
		return ret;
	}
	
	/**
	 * 记录上次播放的位置。
	 * 
	 * @param cbb 书籍对象。
	 * @param idx 播放章节索引。
	 */
	public static void savePlayerIndex(CfgBookBean cbb, int idx){
		if (null != cbb && idx >= 0){
	        // One int per book id in the "playerStatus" file; negative indexes are ignored.
	        // commit() writes synchronously, so the caller waits for the disk write.
	        SharedPreferences mPrefs = QuavatixApplication.getAppContext().getSharedPreferences("playerStatus", 
	                Context.MODE_PRIVATE);
	        mPrefs.edit().putInt(cbb.getBookId(), idx).commit();
		}
	}
	
	/**
	 * 获取上次播放的位置。
	 * 
	 * @param cbb 书籍对象。
	 * @return id。
	 */
	public static int getPlayerLastIndex(CfgBookBean cbb){
        int id = 0;
		if (null != cbb){
	        SharedPreferences mPrefs = QuavatixApplication.getAppContext().getSharedPreferences("playerStatus", 
	                Context.MODE_PRIVATE);
	        // Returns 0 for a null book and for a book never saved, so callers cannot tell those
	        // apart from a saved index 0.
	        id = mPrefs.getInt(cbb.getBookId(), 0);
		}
		return id;
	}
	
	/**
	 * 获取签名内容。
	 * 
	 * @param context 上下文。
	 * @return 签名内容。
	 */
	public static byte[] getSign(Context context) {
			// Takes only the first signature; any failure, such as a missing package or an empty
			// signature array, gives null.
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_SIGNATURES);
				return pi.signatures[0].toByteArray();
			} catch (Throwable e) {}
		return null;
	}
	
	/**
	 * 字节数组MD5。
	 * @param byteArr byte。
	 * @return MD5字符串。
	 */
	public static String getBytesMD5(final byte[] byteArr) {
		// Each signed byte is appended as decimal text, e.g. bytes {1, -2} become "1-2", and that
		// string is hashed with md5Encryption, so the result is not the plain MD5 of the bytes.
		// Null or empty input, or any failure, gives null.
		String ret = null;
		if (isEmpty(byteArr)) {
			ret = null;
		} else {
			try {
				StringBuffer sb = new StringBuffer();
				int len = byteArr.length;
				for (int i = 0; i < len; i++) {
					byte b = byteArr[i];
					sb.append(b + "");
				}
				return md5Encryption(sb.toString());
			} catch (Throwable e) {}
		}
		return ret;
	}

	/**
	 * 获取获取应用签名MD5串。
	 * @return MD5字符串。
	 */
    public static String getAppSingMD5(){
    	// Returns the value computed once at class initialization; null if the signature could not
    	// be read then.
    	return CommonUtil.APP_MD5;
    }
    
    /**
     * 获取设备信息。
     * 
     * @param c Context。
     * @return DeviceInfo。
     */
    public static DeviceInfoBean getDeviceInfo(Context c){
        DeviceInfoBean dib = null;
        
        if (null == c){
        	dib = null;
        }else{
            dib = new DeviceInfoBean();
            TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
            // Device and subscriber IDs need phone-state permission, and these calls run outside
            // the try, so a SecurityException reaches the caller.
            dib.setImei(tm.getDeviceId());
            dib.setImsi(tm.getSubscriberId());
            dib.setType(Build.MODEL);
            dib.setOsVersion(Build.VERSION.RELEASE);
            
            DisplayMetrics metric = c.getResources().getDisplayMetrics();
            dib.setScreenWidth(metric.widthPixels);
            dib.setScreenHeight(metric.heightPixels);
            try {
            	// An empty device ID falls back to the wlan0 address from getMac, which can itself
            	// be null, leaving the field null.
            	if (isEmpty(dib.getImei())) {
            		String mac = getMac();
            		dib.setImei(mac);
            	}
            } catch (Throwable e) {
            	LogUtil.w(TAG, e.getMessage());
            }
        }
        
        return dib;
    }
    
    /**
     * 注册一个闹钟
     */
    public static void registAlarm(){
    	AlarmManager alarm = (AlarmManager) QuavatixApplication.getAppContext()
                .getSystemService(Context.ALARM_SERVICE);
    	// With the same action and request code 0, getBroadcast matches any earlier intent, so
    	// cancel removes a previously set alarm and at most one is pending.
    	Intent intent = new Intent("com.briderix.tingshubao.start.regist");
         PendingIntent sender = PendingIntent.getBroadcast(
        		 QuavatixApplication.getAppContext(), 0, intent,
        		 PendingIntent.FLAG_ONE_SHOT);
         alarm.cancel(sender);
        
         // nextInt(2) yields 0 or 1, so the alarm is set one or two hours ahead.
         int addHour = new Random().nextInt(2) + 1;
         Calendar calendar = Calendar.getInstance();
         calendar.add(Calendar.HOUR_OF_DAY, addHour);
         
         LogUtil.d(TAG, "Start time is " + calendar.getTime().toLocaleString());
         
         // RTC does not wake the device; a due alarm is delivered the next time the device is
         // awake.
         alarm.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);
         LogUtil.d(TAG, "Regist alarm success.");
    }
    
    /**
     * 解析restful路径，将{?}换成指定参数。
     * 
     * @param url 路径。
     * @param parameters 参数。
     * @return 转换后结果。
     */
	public static String parseRestfulUrl(String url, String... parameters) {
		// No parameters returns url unchanged, even when it is null; only with parameters does a
		// null or empty url give "".
		if (null == parameters || parameters.length <= 0) {
			return url;
		}
		if (isEmpty(url)) {
			return "";
		}
		// The reluctant group matches each {...} placeholder in turn, e.g. "/book/{id}/ch/{n}"
		// with "7", "3" gives "/book/7/ch/3". Unused parameters are ignored and unfilled
		// placeholders remain.
		Pattern p = Pattern.compile("(\\{.+?\\})");
		Matcher m = p.matcher(url);
		int i = 0;
		String orginal = null;
		while (m.find() && i < parameters.length) {
			orginal = m.group(1);
			// replace() changes every copy of that placeholder text, while the matcher still scans
			// the original url; "{id}/{id}" with "a", "b" becomes "a/a" and "b" is never used.
			url = url.replace(orginal, parameters[i]);
			i++;
		}
		return url;
	}

	/**
	 * 获取本机MAC地址。
	 * 
	 * @return MAC地址。
	 */
	public static String getMac() {
			String macSerial = null;
			String str = "";
			try {
			// This reads the first line of the wlan0 address file through a shell process. It
			// returns null if the file yields no line or the exec fails.
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
		    InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();// 去空格
					break;
				}
			}
			input.close();
			pp.destroy();
			} catch (IOException ex) {
			ex.printStackTrace();
			}
			return macSerial;
	}
	
	/**
	 * 获取配置value，value需要在application节点中配置。
	 * eg:<meta-data android:value="your_api_key" android:name="api_key"></meta-data>
	 * 
	 * @param context 上下文。
	 * @param metaKey 配置项的key。
	 * @return 配置项对应的value。
	 */
	public static String getMetaValue(Context context, String metaKey) {  
        Bundle metaData = null;  
        String apiKey = null;  
        // Null context or null key returns null before the package lookup.
        if (context == null || metaKey == null) {  
            return null;  
        }  
        try {  
            ApplicationInfo ai = context.getPackageManager()  
                    .getApplicationInfo(context.getPackageName(),  
                            PackageManager.GET_META_DATA);  
            if (null != ai) {  
                metaData = ai.metaData;  
            }  
            if (null != metaData) {  
                // Bundle.getString gives null when the value is not a String, e.g. a numeric
                // meta-data value, whereas canUpdate uses toString on the raw value.
                apiKey = metaData.getString(metaKey);  
            }  
        } catch (PackageManager.NameNotFoundException e) {  
        }  
     
        return apiKey;  
	}

	/**
	 * 将字符串转化为json对象。
	 * 
	 * @param jsonStr json字符串。
	 * @return json对象。
	 */
	public static JSONObject getObjFormJson(String jsonStr) {
		JSONObject jobject = null;
		try {
			// Null or malformed input is caught and returns null instead of throwing.
			jobject = new JSONObject(jsonStr);
		} catch (Throwable e) {
		}
		return jobject;
	}
	
	/**
	 * 根据属性name获取value字符串。
	 * 
	 * @param jObject json对象。
	 * @param name 属性key。
	 * @return 属性对应的value。
	 */
	public static String getStrFromJObject(JSONObject jObject, String name) {
		if (null == jObject || isEmpty(name)) {
			return null;
		}
		String str = null;
		try {
			// A name missing from the object gives "" from optString; null is returned only for a
			// null object or an empty name.
			str = jObject.optString(name);
		} catch (Throwable e) {
		}
		return str;
	}
    
    /**
     * 判断应用是否在前台。
     * 
     * @param context 上下文。
     * @return true是 false否。
     */
    public static boolean isRunningForeground(Context context) {
		boolean ret = false;
	
		if (null == context) {
			return ret;
		}
		
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        // Compares the package of the top running task with this app's; any failure, such as
	        // an empty task list or a missing service, leaves the result false.
	        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
	        String currentPackageName = cn.getPackageName();
	        if (context.getPackageName().equals(currentPackageName)) {  
	        	ret = true;
	        } else {  
	        	ret = false;  
	        }
		} catch (Throwable e) {}
		
		return ret;
	}  
    
    /**
     * 初始化连接。
     * 
     * @param httpConn HttpURLConnection。
     */
	public native static void initConnection(HttpURLConnection httpConn);

	/**
	 * 加密。
	 * 
	 * @param str 加密字符串。
	 * @return 加密后结果。
	 */
	public native static String encrypt(String str);
	
	/**
	 * 解密。
	 * 
	 * @param str 解密字符串。
	 * @return 解密后结果。
	 */
	public native static String decrypt(String str);
	
	/**
	 * 获取服务器信息。
	 * 
	 * @return 服务器信息数组。
	 */
	public native static String[] getServerInfo();
}
