/*
 * Abstract base activity that ties ad-wall callbacks, dialogs and teardown together. onCreate
 * registers a receiver for "requestBookItemListData" broadcasts, and each such broadcast closes
 * any open progress dialog. onResume asks the ad wall for points and its ad source list, and the
 * callbacks write the results into Session. Progress dialogs live in one field, so only the newest
 * is tracked for updates and dismissal. finish() and onDestroy() both call innerRelease, which
 * runs the subclass release() once, and each of them unregisters the receiver if it is still
 * registered.
 */
package com.briderix.tingshubao.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;

import java.util.List;
import java.util.Timer;

import net.cyneza.ad.banner.AdsView;
import net.cyneza.ad.banner.IAdViewNotifier;
import net.cyneza.wall.AdWall;
import net.cyneza.wall.IAdWallGetPointsNotifier;
import net.cyneza.wall.IAdWallRequestAdSourceNotifier;

/********************************************
 * <p>此类封装了Activity的一些基本方法，所有自定义的Activity都必须继承此类。</p>
 * <p>方法清单：<ul>
 * <li>{@link #showProgressDialog(int, int, boolean)}</li>
 * <li>{@link #dismissProgressDialog()}</li>
 * <li>{@link #showAlertDialog(int, int, int, android.content.DialogInterface.OnClickListener, int, android.content.DialogInterface.OnClickListener, int, Object...)}</li>
 * </ul></p>
 * *******************************************/
public abstract class BaseActivity extends Activity implements IAdWallGetPointsNotifier, IAdWallRequestAdSourceNotifier{

    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    final protected String TAG = this.getClass().getSimpleName();

    /**
     * The one progress dialog this activity tracks. Every show replaces it, and the update methods
     * do nothing while it is null.
     */
    private MyProgressDialog progressDialog = null;
    /**
     * Set once innerRelease has run, so a finish() followed by onDestroy() calls release() only
     * once.
     */
    private boolean isReleased = false;

    private BookItemListBroadcastReceiver mBookItemListReceiver = null;

	/**
	 * Created by initBanner only when banners are enabled and the layout has the ad container; it
	 * stays null otherwise.
	 */
	protected AdsView mAdView = null;


	/**
     * <p>注册书目列表数据请求的广播接收器。</p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered here and unregistered in finish() or onDestroy(), whichever comes first.
        mBookItemListReceiver = new BookItemListBroadcastReceiver();
        IntentFilter itf = new IntentFilter("requestBookItemListData");
		registerReceiver(mBookItemListReceiver, itf);
    }
    
    /**
     * <p>更新广告墙获取虚拟货币的信息。</p>
     */
	@Override
	protected void onResume() {
		// Any Throwable here, including one from super.onResume, is logged and not rethrown. The
		// two requests answer through this activity's callbacks: onReceivePoints or
		// onFailReceivePoints, and onGetAdSource or onFailedGetAdSource.
		try {
			super.onResume();
			AdWall.getPoints(this);
			AdWall.requestAdSourceList(this);
		} catch (Throwable th) {
		    LogUtil.e(TAG, "onResume error.", th);
		}
	}
	
	/**
	 * Needs the content view in place. Without R.id.AdLinearLayout nothing is created, and without
	 * R.id.AdWidget the banner is created but never added to the screen.
	 */
	protected void initBanner() {
	    if (CommonUtil.isUseBanner()) {
	        LinearLayout container = (LinearLayout)findViewById(R.id.AdLinearLayout);
	        if (container != null) {
	            mAdView = new AdsView(this);
	            mAdView.setAdViewListener(new IAdViewNotifier() {
                    @Override
                    public void onClickedAdCb(AdsView adView) {
                        try {
                            // A banner click earns Constants.NORMAL_AD_POINT only when the wall is
                            // enabled and not in free mode.
                            if (CommonUtil.isUseWall() && !CommonUtil.isFreeWall()) {
                                AdWall.awardPoints(Constants.NORMAL_AD_POINT, null);
                            }
                        } catch (Throwable th) {
                            LogUtil.e(TAG, "awardPoints error.", th);
                        }
                    }
                    
                    @Override
                    public void onFailedAdCb(String adViewUnit) {
                    }
                    
                    @Override
                    public void onSwitchAdCb(AdsView adView) {
                    }
                });
	            AdWidget adWidget = (AdWidget)findViewById(R.id.AdWidget);
	            if (adWidget != null) {
	                // The placeholder widget is hidden and the banner goes into the separate
	                // container instead.
	                adWidget.setVisibility(View.GONE);
	                container.addView(mAdView);
	            }
	        }
	    }
	}

    /**
     * 重载startService方法。<br>
     * 在启动Service之前往Intent里添加Token。
     */
    @Override
    public ComponentName startService(Intent service) {
        // Every service started through any subclass has its intent passed through
        // CommonUtil.tokenIntent before the platform sees it.
        CommonUtil.tokenIntent(this, service);

        return super.startService(service);
    }

    @Override
    public void onFailReceivePoints() {
    	LogUtil.w(TAG, "Get points failed.");
    }

    @Override
    public void onReceivePoints(String pointName, int totalPoints) {
        // Keeps the point name and total in Session under these keys for later reads.
        Session.put("huoBiName", pointName);
    	Session.put("tingbao", totalPoints);
    	LogUtil.d(TAG, "Point name : " + pointName + ", total : " + totalPoints);
    }

    /**
     * <p>显示ProgressDialog。该ProgressDialog的title由Resource ID指定</p>
     *
     * @param titleID ProgressDialog的标题
     * @param cancelabel ProgressDialog是否允许用户取消
     */
    protected void showProgressDialog(int titleID, boolean cancelabel, int progressStyle, int maxProgress) {
    	// Same as the full version, with no cancel listener.
    	showProgressDialog(titleID, cancelabel, progressStyle, maxProgress, null);
    }
    
    protected void showProgressDialog(int titleID, boolean cancelabel, int progressStyle, int maxProgress, DialogInterface.OnCancelListener onCancelListener) {
        // Shows a title-only dialog (null message) and then sets the maximum once the dialog
        // exists. The dialog starts indeterminate, so updateProgressMax is needed before real
        // progress shows.
        showProgressDialog(this.getString(titleID), null, cancelabel, progressStyle, onCancelListener);
        if (progressDialog != null) {
            progressDialog.setMax(maxProgress);
        }
    }
    
    /**
     * Adds to the current progress value; ignored when no dialog is tracked.
     */
    protected void updateProgressIncrement(int increment) {
        if (progressDialog != null) {
            progressDialog.incrementProgressBy(increment);
        }
    }
    
    protected void updateProgressMax(int max) {
        if (progressDialog != null) {
            // Clears the indeterminate flag that the private showProgressDialog always sets, so
            // the bar can show progress against the new maximum.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(max);
        }
    }

    /**
     * <p>显示ProgressDialog。该ProgressDialog的title和message由Resource ID指定</p>
     * @param titleID ProgressDialog的标题
     * @param msgID 该ProgressDialog的消息
     * @param cancelabel ProgressDialog是否允许用户取消
     */
    protected void showProgressDialog(int titleID, int msgID, boolean cancelabel) {
		// Spinner style with a message, no cancel listener and no maximum.
		this.showProgressDialog(this.getString(titleID), this.getString(msgID), cancelabel, ProgressDialog.STYLE_SPINNER, null);
    }

    /**
     * <p>关闭ProgressDialog</p>
     */
    protected void dismissProgressDialog() {
    	if (progressDialog != null) {
    	    progressDialog.dismiss();
    	    // Clearing the field keeps later updates and innerRelease from touching a dismissed
    	    // dialog.
    	    progressDialog = null;
    	}
    }
    
    protected void updateProgressDialogMsg(int msgID) {
        if (progressDialog != null) {
            // Ignored when no dialog is tracked.
            progressDialog.setMessage(this.getString(msgID));
        }
    }

    /**
     * <p>显示AlertDialog</p>
     * @param iconID AlertDialog的图标ID
     * @param titleID AlertDialog的标题ID
     * @param positiveButtonTextID AlertDialog的PositiveButton的文本ID
     * @param positiveListener AlertDialog的PositiveButton监听器
     * @param msgID AlertDialog的消息ID
     * @param formatArgs msgID字符串中格式化参数
     */
    protected void showAlertDialog(int iconID, int titleID
            , int positiveButtonTextID, DialogInterface.OnClickListener positiveListener
    		, int negativeButtonTextID, DialogInterface.OnClickListener negativeListener
            , int msgID, final Object... formatArgs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder = builder.setIcon(iconID).setTitle(titleID);

        // A negative msgID means the dialog has no message.
        if (msgID >= 0) {
        	// With no format arguments the resource is used as is. With arguments, getString
        	// formats them in; for example, "%1$d items" with 3 gives "3 items".
        	if (CommonUtil.isEmpty(formatArgs)) {
                builder = builder.setMessage(msgID);
        	} else {
        		builder = builder.setMessage(getString(msgID, formatArgs));
        	}
        }

        // Buttons are added only with a positive listener, and the negative button also needs its
        // own listener, so a dialog can never have a negative button alone.
        if (positiveListener != null) {
            builder = builder.setPositiveButton(positiveButtonTextID, positiveListener);
            
            if (negativeListener != null) {
            	builder = builder.setNegativeButton(negativeButtonTextID, negativeListener);
            }
        }

        builder.show();
    }

    /**
     * <p>显示AlertDialog</p>
     * @param iconID AlertDialog的图标ID
     * @param titleID AlertDialog的标题ID
     * @param positiveButtonTextID AlertDialog的PositiveButton的文本ID
     * @param positiveListener AlertDialog的PositiveButton监听器
     * @param msgID AlertDialog的消息ID
     * @param formatArgs msgID字符串中格式化参数
     */
    protected void showAlertDialog(int iconID, int titleID, int positiveButtonTextID
            , DialogInterface.OnClickListener positiveListener, int msgID, final Object... formatArgs) {
    	// Passes a null negative listener, so no negative button is shown.
    	showAlertDialog(iconID, titleID, positiveButtonTextID, positiveListener, msgID, null, msgID, formatArgs);
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Drops Session entries keyed with this activity's full class name as a prefix.
            Session.removeByPrefix(this.getClass().getName());
            // Does nothing if finish() already ran it.
            innerRelease();
            // An activity destroyed without finish(), e.g. on a configuration change, unregisters
            // its receiver here.
            if (mBookItemListReceiver != null) {
                this.unregisterReceiver(mBookItemListReceiver);
                mBookItemListReceiver = null;
            }
            
            LogUtil.d(TAG, "do onDestroy");
        }catch (Throwable th) {}
    }

    /**
     * Builds a new dialog on every call and overwrites the field, so a dialog shown earlier stays
     * on screen but is no longer tracked. An empty title or message is skipped.
     */
    private void showProgressDialog(String title, String msg, boolean cancelabel, int progressStyle, DialogInterface.OnCancelListener onCancelListener) {

    	progressDialog = new MyProgressDialog(this);
    	if (!CommonUtil.isEmpty(title)) progressDialog.setTitle(title);
    	progressDialog.setIndeterminate(true);
    	if (!CommonUtil.isEmpty(msg)) progressDialog.setMessage(msg);
    	if (onCancelListener != null) progressDialog.setOnCancelListener(onCancelListener);
    	progressDialog.setCancelable(cancelabel);
    	progressDialog.setProgressStyle(progressStyle);
    	// Only non-cancelable dialogs get the timer. A dialog that is never dismissed becomes
    	// cancelable after Constants.WAIT_MAX_LIMIT instead of blocking the screen.
    	if (!cancelabel) {
    	    startDismissDialogTimer(progressDialog);
    	}
    	progressDialog.show();
    }
    
    /**
     * 如果 ProgressDialog 在20秒钟之内没有被dismiss,
     * 那么会将该 ProgressDialog 的 cancelable 值设置为 true
     * 
     * 主要想法是如果进度条发生问题那么退出该 ProgressDialog
     */
    private void startDismissDialogTimer(ProgressDialog pd) {
    	if (pd != null) {
    		Timer timer = new Timer();
    		// Timer.schedule takes the delay in milliseconds and runs the task once, on the
    		// timer's own thread.
    		timer.schedule(new ProgressDialogTimer(pd), Constants.WAIT_MAX_LIMIT);
    	}
    }


    protected void showBackBtn() {
        // With no listener, the back button just finishes this activity.
        this.showBackBtn(null);
    }

    /**
     * TabActivity里面的Activity点击返回按钮，关闭当前界面，而不是关闭整个应用
     */
    protected void showBackBtn(View.OnClickListener listener) {
        // 添加Title栏的返回按钮
        ImageButton backBtn = (ImageButton)findViewById(R.id.back);
        // The current layout must contain an R.id.back ImageButton, otherwise this throws a
        // NullPointerException.
        backBtn.setVisibility(View.VISIBLE);
        if (listener == null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.finish();
                }
            });
        } else {
            backBtn.setOnClickListener(listener);
        }
    }

    protected void setTitle(String title) {
        // The current layout must contain an R.id.title TextView.
        TextView titleTextView = (TextView)findViewById(R.id.title);
        titleTextView.setText(title);
    }
    
    /**
     * tabHost的子Activity返回事件被其Activity捕获时，传送给其父Activity
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK){  
	    	// Inside an ActivityGroup or TabActivity, getParent() is the host. Back is forwarded
	    	// there and reported as handled, so the host decides what closes.
	    	Activity parent = this.getParent();
	    	if (parent != null) {
	    		parent.onKeyDown(keyCode, event);
	    		return true;
	    	}
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();

		// Runs cleanup right away, because onDestroy may come much later.
		innerRelease();
		

        if (mBookItemListReceiver != null) {
            this.unregisterReceiver(mBookItemListReceiver);
            mBookItemListReceiver = null;
        }
	}

	/**
	 * synchronized together with isReleased makes release() and the dialog dismissal run at most
	 * once, even when both finish() and onDestroy() call this.
	 */
	private synchronized void innerRelease() {
		if (!isReleased) {
			this.release();
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			isReleased = true;
		}
	}
	
	@Override
	public void onFailedGetAdSource(String msg) {
	    // A failed request counts as the ad wall having no entries.
	    Session.put("adwallHasUninstallApp", false);
        LogUtil.w(TAG, "Get adwall uninstall app failed.");
	}

	@Override
	public void onGetAdSource(List adList) {
	    // A null or empty list stores false; anything else stores true.
	    if (CommonUtil.isEmpty(adList)) {
	        Session.put("adwallHasUninstallApp", false);
	    } else {
	        Session.put("adwallHasUninstallApp", true);
	    }
        LogUtil.d(TAG, "Uninstall apps : " + (adList == null ? 0 : adList.size()));
	}
	
	/**
	 * 释放Activity资源方法
	 */
	abstract public void release();
	
	/**
	 * Any broadcast that passes the token check closes the progress dialog, whatever the intent
	 * holds.
	 */
	private class BookItemListBroadcastReceiver extends BaseBroadcastReceiver {
	    @Override
	    protected void onReceived(Context context, Intent intent) {
	        dismissProgressDialog();
	    }
	}
}
