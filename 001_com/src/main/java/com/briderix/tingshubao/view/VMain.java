/*
 * Runs the main screen as an activity group. Four bottom tabs swap embedded tab activities into
 * one content frame, and a sliding drawer holds an embedded player activity. setCurrentTab marks
 * the tab selected, starts or reuses its activity through the LocalActivityManager under the tab
 * name, and shows that activity's decor view. Opening the drawer locks the tabs; closing it
 * unlocks them and shows the current tab again. A broadcast whose book item list sits in the
 * shared Session feeds the player and opens the drawer, and the back key and a popup menu lead to
 * a quit, cancel or background dialog.
 */
package com.briderix.tingshubao.view;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.common.BaseActivityGroup;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;
import com.briderix.tingshubao.view.common.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class VMain extends BaseActivityGroup {
    /**
     * Set in onCreate only after init finishes and cleared in release, so getContext returns null
     * before a successful start and after destruction.
     */
    private static Context me = null;

    /**
     * Built in initMainMenu; the menu key toggles it, and the back key dismisses it before doing
     * anything else.
     */
    protected PopupMenu mMenu;

    /**
     * Each tab has two views. The clickable wrap carries the tab name as its tag and the click
     * listener, and the inner view takes the selected state.
     */
    private LinearLayout mTabHomeWrap = null;
    private LinearLayout mTabHome = null;
    private LinearLayout mTabTopWrap = null;
    private LinearLayout mTabTop = null;
    private LinearLayout mTabFavoritesWrap = null;
    private LinearLayout mTabFavorites = null;
    private LinearLayout mTabOfflinelistWrap = null;
    private LinearLayout mTabOfflinelist = null;

    private SlidingDrawer mPlayerSlidingDrawer = null;
    private ImageView mDrawerHandle = null;
    private TransitionDrawable mDrawerHandleIcon = null;

    /**
     * Holds the decor view of the tab last shown by setCurrentTab.
     */
    private FrameLayout mTabContent = null;
    /**
     * Maps each tab name ("tab_home", "tab_top", "tab_favorites", "tab_offline") to the intent of
     * its tab activity; a name missing here yields no content view.
     */
    private HashMap<String, Intent> mActivityIntentMap = null;
    private LocalActivityManager mLocalActivityManager = null;
    /**
     * Name of the tab last shown. It stays empty until the first successful setCurrentTab, and
     * onDrawerClosed uses it to show that tab again.
     */
    private String mCurrentTabName = "";

    private LinearLayout mPlayerContent = null;
    private BookItemListBroadcastReceiver mBookItemListReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If any step of setup throws, the error is logged and a toast shown instead of crashing,
        // and me stays unset.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main);
            init();
            me = this;
        } catch (Throwable th) {
            LogUtil.e(TAG, "onCreate exception.", th);
            CommonUtil.showToastShort(this, R.string.onCreateErr);
        }
    }

    public static Context getContext() {
        return me;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Marks the app as running in the shared Session, and VMessageDetail reads this key to
        // hide its start button. release clears the Session, which removes the mark.
        Session.put("appRunStatus", "appIsRunning");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing leaves the system options menu empty; the popup handled in onPrepareOptionsMenu
        // takes its place.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 如果展开了播放器页面，则禁用menu按钮。
        boolean rslt = false;

        try {
            // Returning false keeps the system menu from opening, so each menu key press only
            // toggles the popup anchored at the bottom of the tab host. With the drawer open, the
            // popup is left alone and true is returned.
            if(mPlayerSlidingDrawer.isOpened()) {
                rslt = true;
            } else if (mMenu.isShowing()) {
                mMenu.dismiss();
            } else {
                mMenu.showAtLocation((View) findViewById(R.id.tab_host),Gravity.BOTTOM, 0, 0);
            }
        } catch(Throwable th) {
            LogUtil.e(TAG + "onPrepareOptionsMenu", "on prepare options menu exception", th);
        }

        return rslt;
    }

    /**
     * Shows the named tab. For example, "tab_top" marks mTabTop selected, starts or reuses VTabTop
     * under the id "tab_top", and puts its decor view in place of the frame's content. An empty or
     * unknown name leaves the frame and mCurrentTabName unchanged.
     */
    public void setCurrentTab(String tabWrapName) {
        if(CommonUtil.isEmpty(tabWrapName)) {
            LogUtil.w(TAG, "Param is empty.");
            return;
        }

        // 获取选中的TabItem
        focusCurrentTabWrap(tabWrapName);

        // 获取要显示的Activity
        View activityView = getContentView(tabWrapName);

        // 显示Activity
        if(activityView != null && mTabContent != null) {
            // The view is removed and added again on every call, including the drawer-close call
            // for the same tab, so the frame never holds more than one tab view.
            mTabContent.removeAllViews();
            mTabContent.addView(activityView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            // Focus moves into the shown tab's view so that key events go to the embedded
            // activity's views.
            activityView.setFocusable(true);
            activityView.setFocusableInTouchMode(true);
            activityView.requestFocus();
            mCurrentTabName = tabWrapName;
            onTabChanged(mCurrentTabName);
        } else {
            LogUtil.w(TAG, "Activity Content View is empty.");
        }
    }

    /**
     * 初始化
     */

    private void init() {
        // Each wrap's tag is the key also used by mActivityIntentMap, getTabViewByTag and the
        // click listener, so the four strings must stay in step.
        mTabHomeWrap = (LinearLayout) findViewById(R.id.tab_home_wrap);
        mTabHomeWrap.setTag("tab_home");

        mTabHome = (LinearLayout) findViewById(R.id.tab_home);

        mTabTopWrap = (LinearLayout) findViewById(R.id.tab_top_wrap);
        mTabTopWrap.setTag("tab_top");

        mTabTop = (LinearLayout) findViewById(R.id.tab_top);

        mTabFavoritesWrap = (LinearLayout) findViewById(R.id.tab_favorites_wrap);
        mTabFavoritesWrap.setTag("tab_favorites");

        mTabFavorites = (LinearLayout) findViewById(R.id.tab_favorites);

        mTabOfflinelistWrap = (LinearLayout) findViewById(R.id.tab_offlinelist_wrap);
        mTabOfflinelistWrap.setTag("tab_offline");

        mTabOfflinelist = (LinearLayout) findViewById(R.id.tab_offlinelist);

        // One listener serves all four wraps and tells them apart by tag.
        TabWrapOnClickListener tabWrapOnclickListener = new TabWrapOnClickListener();
        mTabHomeWrap.setOnClickListener(tabWrapOnclickListener);
        mTabTopWrap.setOnClickListener(tabWrapOnclickListener);
        mTabFavoritesWrap.setOnClickListener(tabWrapOnclickListener);
        mTabOfflinelistWrap.setOnClickListener(tabWrapOnclickListener);

        // A single listener object handles both the open and the close events.
        mPlayerSlidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
        DrawerEventListener drawerEventListener = new DrawerEventListener();
        mPlayerSlidingDrawer.setOnDrawerOpenListener(drawerEventListener);
        mPlayerSlidingDrawer.setOnDrawerCloseListener(drawerEventListener);

        mDrawerHandle = (ImageView) findViewById(R.id.player_handle);

        // The handle's drawable must be a TransitionDrawable in the layout; otherwise this cast
        // throws and onCreate's catch skips the rest of init.
        mDrawerHandleIcon = (TransitionDrawable) mDrawerHandle.getDrawable();
        mDrawerHandleIcon.setCrossFadeEnabled(true);

        mPlayerContent = (LinearLayout) findViewById(R.id.player_content);
        // The player activity is started once here under the id "mediaPlayer" and its decor view
        // is added to the drawer. Later startActivity calls with this id target the same embedded
        // activity.
        mPlayerContent.addView(getLocalActivityManager().startActivity("mediaPlayer",
                new Intent(this, VMediaPlayer.class)).getDecorView());

        mTabContent = (FrameLayout) findViewById(R.id.tab_content);

        mActivityIntentMap = new HashMap<String, Intent>();
        mActivityIntentMap.put("tab_home", new Intent(this, VTabHome.class));
        mActivityIntentMap.put("tab_top", new Intent(this, VTabTop.class));
        mActivityIntentMap.put("tab_favorites", new Intent(this, VTabFavorites.class));
        mActivityIntentMap.put("tab_offline", new Intent(this, VTabOffline.class));

        mLocalActivityManager = getLocalActivityManager();

        mBookItemListReceiver = new BookItemListBroadcastReceiver();
        initMainMenu();

        // Registered here and unregistered in release; this receiver reacts to the
        // "requestBookItemListData" action.
        IntentFilter ift = new IntentFilter("requestBookItemListData");
        registerReceiver(mBookItemListReceiver, ift);

        // Runs last because showing the home tab needs the frame, the intent map and the activity
        // manager set above. Home is the starting tab.
        setCurrentTab(mTabHomeWrap.getTag().toString());
    }

    /**
     * Builds the popup with two items, feedback then exit. listener treats index 0 as feedback and
     * 1 as exit, so the label and icon arrays must keep this order. The numeric arguments pass to
     * PopupMenu as given.
     */
    protected void initMainMenu() {
        mMenu = new PopupMenu(getApplicationContext(),
                new String[] {
                        getString(R.string.feedback),
                        getString(R.string.exit)
                },
                new int[] {
                        R.drawable.n_menu_feedback,
                        R.drawable.n_menu_exit
                },
                15,
                -1,
                R.drawable.n_menu_bg,
                R.drawable.n_main_menu_selector,
                4,
                R.style.PopupMainMenu
        );

        mMenu.setOnItemClick(listener);
        mMenu.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * 获取要显示的Activity对应的View
     *
     * @param tabWrapName 要显示的Activity的标识
     * @return Activity对应的View
     */

    private View getContentView(String tabWrapName) {
        View contentView = null;

        if(!CommonUtil.isEmpty(tabWrapName)) {
            Intent intent = mActivityIntentMap.get(tabWrapName);
            if(intent != null) {
                // The tab name doubles as the manager's id, so returning to a tab reuses its
                // running activity when the intent matches instead of creating another. A null
                // window leaves the result null, and setCurrentTab logs that case.
                Window window = mLocalActivityManager.startActivity(tabWrapName, intent);
                if(window != null) {
                    contentView = window.getDecorView();
                }
            }
        }

        return contentView;
    }

    /**
     * 获取选中的TabItem
     *
     * @param tabWrapName 选中的TabItem标识
     */

    private void focusCurrentTabWrap(String tabWrapName) {
        if(CommonUtil.isEmpty(tabWrapName)) {
            LogUtil.w(TAG, "Param is error.");
            return;
        }

        // Returns the inner tab view, not the wrap that carries the tag.
        View tabWrapView = getTabViewByTag(tabWrapName);
        if(tabWrapView == null) {
            LogUtil.w(TAG, "tabWrapView is null.");
            return;
        }

        // All four tabs are cleared first so that only the chosen one stays selected.
        initTabViewSelectStatus();

        tabWrapView.setSelected(true);
        tabWrapView.requestFocus();
    }

    /**
     * 根据标识获取对应的TabView
     *
     * @param tabTag 标识
     * @return TabView
     */

    private View getTabViewByTag(String tabTag) {
        // An unknown name falls through every branch and returns null, which focusCurrentTabWrap
        // logs as a warning.
        View tabWrap = null;

        if(CommonUtil.isEmpty(tabTag)) {
            tabWrap = null;
        } else if("tab_home".equals(tabTag)) {
            tabWrap = mTabHome;
        } else if("tab_top".equals(tabTag)) {
            tabWrap = mTabTop;
        } else if("tab_favorites".equals(tabTag)) {
            tabWrap = mTabFavorites;
        } else if("tab_offline".equals(tabTag)) {
            tabWrap = mTabOfflinelist;
        }

        return tabWrap;
    }

    /**
     * 初始化TabView
     */

    private void initTabViewSelectStatus() {
        if(mTabHome != null) {
            mTabHome.setSelected(false);
        }

        if(mTabTop != null) {
            mTabTop.setSelected(false);
        }

        if(mTabFavorites != null) {
            mTabFavorites.setSelected(false);
        }

        if(mTabOfflinelist != null) {
            mTabOfflinelist.setSelected(false);
        }
    }

    /**
     * 设置当前的TabView是否可用
     */

    private void setTabClickable(boolean clickable) {
        // The drawer listener calls this to block tab switching while the player is open and to
        // allow it again on close.
        if(mTabHomeWrap != null) {
            mTabHomeWrap.setClickable(clickable);
        }

        if(mTabTopWrap != null) {
            mTabTopWrap.setClickable(clickable);
        }

        if(mTabFavoritesWrap != null) {
            mTabFavoritesWrap.setClickable(clickable);
        }

        if(mTabOfflinelistWrap != null) {
            mTabOfflinelistWrap.setClickable(clickable);
        }
    }

    /**
     * Tab切换时调用的方法
     *
     * @param tabName Tab的标识
     */

    private void onTabChanged(String tabName) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown run");
        boolean rslt = false;

        // Back is always consumed and handled in priority order: close the popup, else close the
        // drawer, and only when neither is open ask whether to quit.
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (mMenu.isShowing()) {
                mMenu.dismiss();

            } else if(mPlayerSlidingDrawer.isOpened()) {
                mPlayerSlidingDrawer.animateClose();
            }
            else {
                exitSystem();
            }

            rslt = true;
        } else {
            rslt = super.onKeyDown(keyCode, event);
        }

        return rslt;
    }

    /**
     * 退出系统
     */

    private void exitSystem() {
        // The dialog is shown before setContentView, so the custom layout replaces the content the
        // dialog sets up when it is first shown. The findViewById calls below depend on that
        // layout.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setContentView(R.layout.alertdialog);
        ((TextView) alertDialog.findViewById(R.id.title)).setText(R.string.notice);
        ((TextView) alertDialog.findViewById(R.id.text_body)).setText(R.string.confirmQuit);

        // The left button quits: it broadcasts "requestFinishService" and then dismisses the
        // dialog and finishes this activity.
        Button quit = (Button) alertDialog.findViewById(R.id.left_button);
        quit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent it = new Intent("requestFinishService");
                sendBroadcast(it);

                alertDialog.dismiss();
                finish();
            }
        });

        Button cancel = (Button) alertDialog.findViewById(R.id.right_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // The center button keeps everything running and only sends the task to the background.
        Button hid = (Button) alertDialog.findViewById(R.id.center_button);
        hid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();

                // 转到后台运行
                moveTaskToBack(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // release runs after the base class has finished destroying.
        super.onDestroy();
        release();
    }

    @Override
    public void release() {
        try {
            // Clears every Session key, including appRunStatus set in onRestart.
            Session.clear();
            me = null;

            // The null check and the reset keep a second release from unregistering twice, which
            // would throw.
            if(mBookItemListReceiver != null) {
                unregisterReceiver(mBookItemListReceiver);
                mBookItemListReceiver = null;
            }

            LogUtil.d(TAG, "do release");
        } catch (Throwable th) {
            LogUtil.e(TAG, "release exception.", th);
        }
    }

    /**
     * Tab切换监听器
     */

    class TabWrapOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Views without a tag are ignored; a tagged wrap passes its tab name to setCurrentTab.
            if(v != null && v.getTag() != null) {
                setCurrentTab(v.getTag().toString());
            }
        }
    }

    /**
     * 播放器控制器
     */

    class DrawerEventListener implements SlidingDrawer.OnDrawerOpenListener,
            SlidingDrawer.OnDrawerCloseListener {
        private DrawerEventListener() {}

        public void onDrawerOpened() {
            if(mDrawerHandleIcon != null) {
                // The handle icon cross-fades over 150 ms, and onDrawerClosed reverses the same
                // transition.
                mDrawerHandleIcon.startTransition(150);
            }
            mPlayerSlidingDrawer.setClickable(true);

            // While the drawer is open it takes clicks and the tab wraps stop taking them.
            setTabClickable(false);
            // Calls the manager again under the "mediaPlayer" id from init, this time with a plain
            // intent that carries no extras.
            mLocalActivityManager.startActivity("mediaPlayer", new Intent(VMain.this, VMediaPlayer.class));
        }

        public void onDrawerClosed() {
            if(mDrawerHandleIcon != null) {
                mDrawerHandleIcon.reverseTransition(150);
            }
            mPlayerSlidingDrawer.setClickable(false);

            setTabClickable(true);
            // Shows the last tab again so its view is attached and focused. If no tab has been
            // shown yet, the empty name makes setCurrentTab log and return.
            setCurrentTab(mCurrentTabName);
        }
    }

    /**
     * BookItemList对应广播接收器
     */

    class BookItemListBroadcastReceiver extends BaseBroadcastReceiver {
        @Override
        protected void onReceived(Context context, Intent intent) {
            // 若请求过程中出现异常，则给出错误提示信息
            if(intent.hasExtra("rsltProcessError")) {
                CommonUtil.showToastLong(VMain.this, R.string.getBookItemListErr);
                return;
            }

            // 取得接口调用结果信息
            ArrayList<CfgBookItemBean> bookItemList = (ArrayList<CfgBookItemBean>) Session.get("bookItemListData");
            // Removed right after reading, so a later broadcast only finds a list stored after
            // this one.
            Session.remove("bookItemListData");

            // A missing or empty list gets the same error toast as a reported failure, and the
            // player is left untouched.
            if(CommonUtil.isEmpty(bookItemList)) {
                CommonUtil.showToastLong(VMain.this, R.string.getBookItemListErr);
                return;
            }

            // 打开音乐播放器
            Intent it = new Intent(VMain.this, VMediaPlayer.class);
            // Single-top lets the running player take the new extras through onNewIntent instead
            // of being recreated.
            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            it.putExtra("paramBookBean", intent.getSerializableExtra("rsltBookBeanData"));
            it.putExtra("paramBookItemList", bookItemList);
            // The play entry is copied only when the sender included one, and it is stored under
            // the key "paramPlayIndex".
            if(intent.hasExtra("rsltPlayBookItemBean")) {
                it.putExtra("paramPlayIndex", intent.getSerializableExtra("rsltPlayBookItemBean"));
            }

            mLocalActivityManager.startActivity("mediaPlayer", it);
            // Opening the drawer fires onDrawerOpened, which locks the tabs.
            mPlayerSlidingDrawer.animateOpen();
        }
    }

    /**
     * Handles popup item clicks by the Integer tag of the clicked view: 0 opens feedback, 1 opens
     * the quit dialog, and any other value does nothing before the menu is dismissed. A missing
     * tag throws on unboxing, which is logged and leaves the menu open.
     */
    protected View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Integer index = (Integer) v.getTag();
                switch (index) {
                    case 0:
                        Intent it = new Intent(VMain.this, VFeedback.class);
                        startActivity(it);
                        break;

                    case 1:
                        exitSystem();
                        break;

                    default:
                        break;
                }

                mMenu.dismiss();
            } catch(Throwable th) {
                LogUtil.e(TAG + "onClick ", "on click exception", th);
            }
        }
    };
}
