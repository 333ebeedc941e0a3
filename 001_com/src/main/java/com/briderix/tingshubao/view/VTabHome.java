/*
 * Main tab that asks the processing service for the book catalogue and shows it as an expandable
 * list of groups and books. init shows a waiting dialog, registers BookListBroadcastReceiver for
 * requestBookListData and then starts the service. The receiver reads the list from Session, fills
 * the list view and dismisses the dialog on every outcome. Tapping a book sends it to the service
 * for playback together with its id. At start-up it shows either the update prompt or, failing
 * that, the important-note dialog. The new-feature dialog then appears directly, or only after the
 * note has been acknowledged.
 */
package com.briderix.tingshubao.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.adapter.BookListAdapter;
import com.briderix.tingshubao.view.common.BaseActivity;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;

import java.util.ArrayList;

import net.cyneza.wall.AdWall;

public class VTabHome extends BaseActivity {
    // 主列表
    private ExpandableListView mListView = null;
    // 书籍列表广播接收器
    private BookListBroadcastReceiver mBookListReceiver = null;
    // 搜索按钮
    private ImageButton rightBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tab_home);
            init();
        } catch (Throwable th) {
            LogUtil.e(TAG, "onCreate exception.", th);
            CommonUtil.showToastShort(this, R.string.onCreateErr);
        }
    }

    /**
     * <pre>
     * 1，设置标题
     * 2，设置广播接收器
     * 3，注册监听，加载书籍
     * </pre>
     */
    private void init() {
        // 显示进度条
        showProgressDialog(R.string.notice, R.string.waitingBookList, false);
        
        // The progress dialog opened just above stays up until BookListBroadcastReceiver dismisses
        // it in its finally block.
        initBanner();

        // 搜索按钮
        rightBtn = (ImageButton) findViewById(R.id.rightBtn);
        rightBtn.setBackgroundResource(R.drawable.search_btn_selector);
        rightBtn.setVisibility(View.VISIBLE);
        // Opens VSearch on top of this tab; this activity is not finished.
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VTabHome.this, VSearch.class);
                VTabHome.this.startActivity(intent);
            }
        });
        // 设置书籍列表内容显示广播接收器
        mBookListReceiver = new BookListBroadcastReceiver();
        // 主列表赋值
        mListView = (ExpandableListView) findViewById(R.id.categoryList);
        // 主列表监听器，点击子项后加载该书籍的内容
        mListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                            View view, int groupPosition, int childPosition,
                            long id) {
                        try {
                            // 取得绑定的书籍信息
                            CfgBookBean bookBean = (CfgBookBean) view
                                    .getTag();
                            if (bookBean == null) {
                                LogUtil.w(TAG, "CfgBookBean is empty.");
                            } else {
                                // 显示进度条
                                showProgressDialog(R.string.notice,
                                        R.string.waiting, false);
                                // 启动服务获取数据并开始播放
                                Intent it = new Intent(
                                        "com.briderix.tingshubao.service.proc");
                                it.putExtra("requestBookItemListData", "");
                                it.putExtra("paramBookBean", bookBean);
                                // Besides the playback request, this tab also asks the service to
                                // record the clicked book's id, which the favorites tab does not
                                // do.
                                it.putExtra("requestRecordClickedBookId", "");
                                it.putExtra("paramClickedBookId",
                                        bookBean.getBookId());
                                startService(it);
                            }

                        } catch (Throwable th) {
                            LogUtil
                                    .e(VTabHome.this.TAG,
                                            "onChildClick exception.", th);
                            CommonUtil.showToastShort(VTabHome.this,
                                    R.string.onProcessErr);
                        }
                        // Returning true marks the child click as handled, even when the tag was
                        // missing or an exception was caught.
                        return true;
                    }
                });
        // The group-click override is installed only when both wall flags hold; otherwise every
        // group expands and collapses normally.
        if (CommonUtil.isUseWall() && CommonUtil.isFreeWall()) {
            mListView
                    .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                        @Override
                        public boolean onGroupClick(ExpandableListView parent,
                                View v, int groupPosition, long id) {
                            boolean rslt = false;

                            // Group 0 opens the offer list instead of expanding. Returning true
                            // consumes the click; any other group returns false and keeps the
                            // default expand behaviour.
                            if (groupPosition == 0) {
                                AdWall.showAppOffers(null);

                                rslt = true;
                            }

                            return rslt;
                        }
                    });
        }
        
        // 标题
        setTitle(getString(R.string.homeTitle));
        // 注册广播接收器，监听书籍列表
        IntentFilter itf = new IntentFilter("requestBookListData");
        // Registering before startService means the reply broadcast cannot arrive while nothing is
        // listening for it.
        registerReceiver(mBookListReceiver, itf);
        // 启动服务加载书籍列表
        Intent it = new Intent("com.briderix.tingshubao.service.proc");
        it.putExtra("requestBookListData", "");
        startService(it);

        // When the update prompt is shown, the important-note and new-feature dialogs are skipped
        // for this start.
        if (CommonUtil.canUpdate()
                && Session.hasKey("needUpdate")) {
            // 弹出是否升级的提示
            showAlertDialog(android.R.drawable.ic_dialog_info,
                    R.string.updateTitle, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            try {
                                Intent it = new Intent(
                                        VTabHome.this,
                                        VAutoUpdate.class);
                                // The Bundle stored in Session under needUpdate is handed to
                                // VAutoUpdate as its extras; if something else was stored, the
                                // cast throws and the catch only logs it.
                                it.putExtras((Bundle) Session
                                        .get("needUpdate"));
                                VTabHome.this.startActivity(it);
                                // This tab is closed once the update screen has been launched.
                                VTabHome.this.finish();
                            } catch (Throwable tr) {
                                Log.e(TAG + "onClick",
                                        "confirmBtn button on click exception.",
                                        tr);
                            }
                        }
                    }, R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog; needUpdate stays in Session, so the
                        // prompt can appear again the next time init runs.
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                        }
                    }, R.string.updateMsg, new Object[0]);
        } else {
            // 是否显示重要说明，否则显示新功能更新
            boolean showFlg = this.showImportantNoteDialog();
            // When the note is shown, the new-feature dialog is deferred to the note's OK button
            // so the two do not appear at once.
            if (!showFlg) {
                // 显示新功能
                this.showNewFeatureDialog();
            }
        }
    }

    /**
     * 资源释放
     */
    @Override
    public void release() {
        // Nulling the field prevents a second unregister if release is called again.
        if (this.mBookListReceiver != null) {
            this.unregisterReceiver(mBookListReceiver);
            mBookListReceiver = null;
        }
        LogUtil.d(TAG, "do release");
    }

    /**
     * Returns true only when it opened the dialog. The note counts as acknowledged once
     * importantNote holds a non-empty value, and only the OK handler writes it, so until OK is
     * pressed the note is shown on each start.
     */
    private boolean showImportantNoteDialog() {
        boolean rslt = false;
        final SharedPreferences sp = getSharedPreferences("TingShuBao", Context.MODE_PRIVATE);
        String importantNote = sp.getString("importantNote", "");
        if (CommonUtil.isEmpty(importantNote)) {
            this.showAlertDialog(android.R.drawable.ic_dialog_alert, R.string.importantNote, R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putString("importantNote", "importantNote").commit();
                    // 显示新功能
                    VTabHome.this.showNewFeatureDialog();
                    dialog.dismiss();
                }
            }, R.string.importantNoteContent);
            rslt = true;
        }

        return rslt;
    }

    private void showNewFeatureDialog() {
        final SharedPreferences sp = getSharedPreferences("TingShuBao", Context.MODE_PRIVATE);
        int newFeatureNo = sp.getInt("newFeatureNo",0);
        // Shows when nothing is stored yet or the stored number is older. With 3 stored and
        // NEW_FEATURE_NO at 4, the dialog appears and OK stores 4. The next start finds 4 > 4
        // false and skips it.
        if (newFeatureNo <= 0 || Constants.NEW_FEATURE_NO > newFeatureNo ) {
            this.showAlertDialog(android.R.drawable.ic_dialog_alert, R.string.newFeatureTitle, R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putInt("newFeatureNo", Constants.NEW_FEATURE_NO).commit();
                    dialog.dismiss();
                }
            }, R.string.newFeatureContent);
        }        
    }
    
    /**
     * <pre>
     * 书籍列表广播接收器
     * </pre>
     */
    private class BookListBroadcastReceiver extends BaseBroadcastReceiver {

        @SuppressWarnings("unchecked")
        @Override
        protected void onReceived(Context context, Intent intent) {
            try {
                LogUtil.d(TAG, "onReceived");
                // The service signals a failure by the presence of rsltProcessError; the list view
                // is then left unchanged.
                if (intent.hasExtra("rsltProcessError")) {
                    CommonUtil.showToastLong(VTabHome.this, R.string.getBookListErr);
                } else {
                    // 读取从服务获取的数据
                    ArrayList<CfgBookBean> bookList = (ArrayList<CfgBookBean>) Session.get("bookListData");
                    // An empty list shows a toast and keeps whatever adapter was set before.
                    if (CommonUtil.isEmpty(bookList)) {
                        // 显示出错信息
                        CommonUtil.showToastLong(VTabHome.this, R.string.bookListEmpty);
                    } else if (mListView != null) {
                        // 赋值给书籍列表
                        mListView.setAdapter(new BookListAdapter(VTabHome.this, bookList));
                    }
                }
            } catch (Throwable th) {
                LogUtil.e(TAG, "onReceived exception.", th);
                CommonUtil.showToastShort(VTabHome.this, R.string.onProcessErr);
            } finally {
                // Runs on success, error and exception alike, closing the waiting dialog that init
                // opened.
                dismissProgressDialog();
            }
        }
    }
}
