/*
 * Shows the offline books as an expandable list of books and their downloaded items, and lets the
 * user start or stop downloading, play an item, or delete an item or a whole book. Data comes from
 * a background service. Each request is an Intent with the action
 * "com.briderix.tingshubao.service.proc", and each reply arrives as a broadcast that one of three
 * inner receivers handles. Download progress broadcasts change the DownloadItemBean objects
 * already held by the adapter and then redraw the list. Flags in Session are shared with other
 * code: "downloadingStatus" picks the toggle button's icon and action, and "downloadListChanged"
 * asks for a reload on resume. The receivers are registered in init and unregistered in release.
 */
package com.briderix.tingshubao.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.manager.DownloadBookManager;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.adapter.DownloadListAdapter;
import com.briderix.tingshubao.view.common.BaseActivity;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;
import com.briderix.tingshubao.view.common.ScrollMenu;

import java.util.ArrayList;

public class VTabOffline extends BaseActivity {

    private ExpandableListView mListView = null;
    private ImageButton rightBtn = null;

    /**
     * All three receivers are created and registered in init. Release unregisters each one and
     * sets it to null, so calling release again skips it.
     */
    private DownloadListBroadcastReceiver mDownloadListReceiver = null;
    private DownloadStatusBroadcastReceiver mDownloadStatusReceiver = null;
    private DeleteDownloadBookBroadcastReceiver mDeleteDownloadBookBroadcastReceiver = null;

    private ScrollMenu mScrollMenu = null;

    /**
     * Set to the tag of the last clicked child row, and read by the play and delete buttons of the
     * scroll menu. It stays null until a child row is clicked.
     */
    private DownloadItemBean mSelectedDownloadItemBean = null;

    private static final int MENU_ITEM_DELETE_GROUP = 1;
    private static final int MENU_ITEM_PRIORITY_DOWNLOAD = 2;
    /**
     * Holds the id from the context menu of the last long-pressed group row. -1 means no group has
     * been chosen, and deleteGroupTask does nothing while the value is below zero.
     */
    private long mLongClickedGroupPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tab_offline);
            init();
        } catch (Throwable t) {
            LogUtil.e(TAG, "onCreate exception.", t);
            CommonUtil.showToastShort(VTabOffline.this, R.string.onCreateErr);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            LogUtil.d(TAG, "onResume");
            refreshRightButtonStyle();
            // Reloads only when other code has put "downloadListChanged" into Session.
            // updateDownloadList removes that key, so later resumes do not reload again unless the
            // key is set anew.
            if (Session.hasKey("downloadListChanged")) {
                updateDownloadList();
            }
        } catch (Throwable t) {
            LogUtil.e(TAG, "onResume exception.", t);
            CommonUtil.showToastShort(VTabOffline.this, R.string.onProcessErr);
        }
    }

    private void refreshRightButtonStyle() {
        // Shows the stop icon while Session holds "downloadingStatus" and the download icon
        // otherwise. The click handler in init reads the same key, so the icon and the action
        // always match.
        if (Session.hasKey("downloadingStatus")) {
            rightBtn.setBackgroundResource(R.drawable.btn_stop_download);
        } else {
            rightBtn.setBackgroundResource(R.drawable.btn_download2);
        }
    }

    /**
     * The scroll menu is built before the child click listener can open it. The three receivers
     * are registered before updateDownloadList sends its request, so the reply broadcast cannot
     * arrive before a receiver is listening.
     */
    private void init() {
        initBanner();

        initScrollMenu();

        mListView = (ExpandableListView) findViewById(R.id.offlineList);

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public synchronized boolean onChildClick(ExpandableListView parent,
                    View v, int groupPosition, int childPosition, long id) {
                try {
                    // The clicked child row's tag is cast to the DownloadItemBean for that item.
                    // The popup is placed at the row's top edge.
                    mSelectedDownloadItemBean = (DownloadItemBean) v.getTag();
                    mScrollMenu.showPopUpWindow(v, v.getTop());
                } catch (Throwable t) {
                    LogUtil.e(TAG, "onChildClick exception.", t);
                    CommonUtil.showToastShort(VTabOffline.this, R.string.onProcessErr);
                }
                // Returning true marks the click as handled for the list.
                return true;
            }
        });

        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                final ExpandableListView.ExpandableListContextMenuInfo contextInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                final View targetView = contextInfo.targetView;
                Object object = targetView.getTag();
                // Only a row whose tag's toString is "groupView" gets a menu, so long-pressing a
                // child row shows nothing. The row id is kept and later used as the group position
                // to look up the book.
                if (null != object && "groupView".equals(object.toString())) {
                    mLongClickedGroupPosition = contextInfo.id;
                    menu.setHeaderTitle(R.string.optionTitle);
                    menu.add(0, MENU_ITEM_DELETE_GROUP, 0, R.string.deleteGroup);
                }
            }
        });

        rightBtn = (ImageButton) findViewById(R.id.rightBtn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The button toggles. While downloading it stops the manager. Otherwise it
                    // first checks the network and then starts downloading.
                    if (Session.hasKey("downloadingStatus")) {
                        DownloadBookManager.getInstance(VTabOffline.this).stop();
                    } else {
                        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo net = conn.getActiveNetworkInfo();

                        // no internet
                        if (net == null) {
                            // No active network at all blocks the start with a toast.
                            CommonUtil.showToastLong(VTabOffline.this, R.string.noInternet);
                            return;
                        }

                        // A network that exists but is not in the CONNECTED state is treated the
                        // same as having no network.
                        if (NetworkInfo.State.CONNECTED != net.getState()) {
                            CommonUtil.showToastLong(VTabOffline.this, R.string.noInternet);
                            return;
                        }

                        // net not WIFI.
                        if (!("WIFI".equals(net.getTypeName()))) {
                            // On any network whose type name is not "WIFI", the user must confirm
                            // first. OK starts the same download call as the WIFI path, and Cancel
                            // does nothing.
                            showAlertDialog(android.R.drawable.ic_dialog_alert, R.string.notice,
                                    R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DownloadBookManager.getInstance(VTabOffline.this)
                                                    .download(null, null);
                                        }
                                    }, R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }, R.string.mobileNetNoticeMsg, new Object[0]);
                            return;
                        }

                        DownloadBookManager.getInstance(VTabOffline.this).download(null, null);
                    }
                } catch (Throwable t) {
                    LogUtil.e(TAG, "onClick", t);
                    CommonUtil.showToastShort(VTabOffline.this, R.string.onProcessErr);
                }
            }

        });

        setTitle(getString(R.string.offlineTitle));

        mDownloadListReceiver = new DownloadListBroadcastReceiver();
        mDownloadStatusReceiver = new DownloadStatusBroadcastReceiver();
        mDeleteDownloadBookBroadcastReceiver = new DeleteDownloadBookBroadcastReceiver();

        // Each filter's action is the same string used as the request extra for the service. Each
        // receiver therefore hears the reply to its own kind of request.
        IntentFilter itf = new IntentFilter("requestGetDownloadListData");
        registerReceiver(mDownloadListReceiver, itf);

        IntentFilter itf1 = new IntentFilter("requestDownloadAudioListData");
        registerReceiver(mDownloadStatusReceiver, itf1);

        IntentFilter itf2 = new IntentFilter("requestDeleteBook");
        registerReceiver(mDeleteDownloadBookBroadcastReceiver, itf2);

        // Asks for the first load of the list. The progress dialog stays up until the download
        // list receiver dismisses it.
        updateDownloadList();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Only the delete-group item is handled here, because it is the only item the context menu
        // listener adds.
        switch (id) {

        case MENU_ITEM_DELETE_GROUP:
            showAlertDialog(android.R.drawable.ic_dialog_alert, R.string.notice,
                    R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The field is read when OK is pressed, not when the menu opened. A
                            // newer long press made before confirming changes which book is
                            // deleted.
                            deleteGroupTask(mLongClickedGroupPosition);
                        }
                    }, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, R.string.deleteNoticeMsg, new Object[0]);
            break;

        default:
            break;
        }

        // The base class result is returned for every item, including the one handled above.
        return super.onContextItemSelected(item);
    }

    /**
     * The guard checks the field rather than the parameter. The only caller passes that same
     * field, so the two agree. The adapter turns the position, cast to int, into a book id, and
     * the whole book is deleted with a null item argument.
     */
    private void deleteGroupTask(long groupPosition) {
        if (mLongClickedGroupPosition >= 0) {
            DownloadListAdapter adapter = (DownloadListAdapter) mListView.getExpandableListAdapter();
            String bookId = adapter.getBookId((int) groupPosition);
            DownloadBookManager.getInstance(VTabOffline.this).deleteBook(bookId, null);
        }

    }

    /**
     * Builds a new adapter from two sources: the download items placed in Session under
     * "allDownloadListData", and the book list sent as an intent extra.
     */
    class DownloadListBroadcastReceiver extends BaseBroadcastReceiver {

        @Override
        protected void onReceived(Context context, Intent intent) {
            try {
                LogUtil.d(TAG, "Received download book list.");

                ArrayList<DownloadItemBean> downloadList = (ArrayList<DownloadItemBean>) Session
                        .get("allDownloadListData");
                // The key is removed right after reading, so a later reply cannot reuse an old
                // list.
                Session.remove("allDownloadListData");
                ArrayList<CfgBookBean> bookList = (ArrayList<CfgBookBean>) intent
                        .getSerializableExtra("rsltBookListData");
                fillListData(bookList, downloadList);
                // Closes the dialog opened by updateDownloadList.
                dismissProgressDialog();
            } catch (Throwable t) {
                LogUtil.e(TAG, "onReceived error.", t);
            }
        }

    }

    class DownloadStatusBroadcastReceiver extends BaseBroadcastReceiver {
        /**
         * Turns off the base receiver's token check for this receiver only. The other receivers
         * keep the base class default.
         */
        DownloadStatusBroadcastReceiver() {
            setCheckToken(false);
        }

        @Override
        protected void onReceived(Context context, Intent intent) {
            try {
                // The button style is refreshed before any early return. A status-change broadcast
                // that carries no book data still updates the icon.
                if (intent.hasExtra("rsltDownloadProcessStatusChanged")) {
                    refreshRightButtonStyle();
                }

                CfgBookBean bookBean = (CfgBookBean) intent
                        .getSerializableExtra("paramBookBean");

                if (bookBean == null) {
                    LogUtil.w(TAG, "Download bookBean is empty.");
                    return;
                }

                CfgBookItemBean bookItemBean = (CfgBookItemBean) intent
                        .getSerializableExtra("paramBookItemBean");
                if (bookItemBean == null) {
                    LogUtil.w(TAG, "Download bookItemBean is empty.");
                    return;
                }

                DownloadListAdapter adapter = (DownloadListAdapter) mListView
                        .getExpandableListAdapter();
                if (adapter == null) {
                    LogUtil.d(TAG, "Geted adapter is empty. ");
                    return;
                }

                // The item is found by book name and item id in the adapter that is currently
                // showing. An item that is not in the list is logged and ignored.
                DownloadItemBean downloadBean = adapter.getDownloadItemBean(bookBean.getBookName(),
                        bookItemBean.getItemId());
                if (downloadBean == null) {
                    LogUtil.w(TAG, "Download downloadBean is empty.");
                    return;
                }

                // Download completed.
                if (intent.hasExtra("rsltDownloadCompleted")) {
                    // The result extras are checked in order: completed, prepare, error, SD card
                    // full, then percent. Only the first one present is applied, so an intent with
                    // both "rsltDownloadCompleted" and "rsltDownloadCompletePercent" is treated as
                    // completed.
                    LogUtil.d(TAG, "[COMPLETED] Book : " + bookBean.getBookName() + ", item id : "
                            + bookItemBean.getItemId() + ", display name : "
                            + bookItemBean.getDisplayName());
                    downloadBean.setStatus(Constants.DOWNLOAD_COMPLETED);
                    downloadBean.setFilePath(intent
                            .getStringExtra("rsltDownloadFilePath"));
                }
                // Prepare to download.
                else if (intent.hasExtra("rsltPrepareDownload")) {
                    LogUtil.d(TAG, "[PREPARE] Book : " + bookBean.getBookName() + ", item id : "
                            + bookItemBean.getItemId() + ", display name : "
                            + bookItemBean.getDisplayName());
                    downloadBean.setStatus(Constants.DOWNLOAD_PREPARE);
                }
                // Exception.
                else if (intent.hasExtra("rsltProcessError")) {
                    LogUtil.d(TAG, "[ERROR] Book : " + bookBean.getBookName() + ", item id : "
                            + bookItemBean.getItemId() + ", display name : "
                            + bookItemBean.getDisplayName());
                    downloadBean.setStatus(Constants.DOWNLOAD_ERROR);
                }
                // SDCard filled.
                else if (intent.hasExtra("rsltSdcardFill")) {
                    LogUtil.d(TAG, "[SDCARD_FILL] Book : " + bookBean.getBookName() + ", item id : "
                            + bookItemBean.getItemId() + ", display name : "
                            + bookItemBean.getDisplayName());
                    // A full SD card puts the item back to not-yet rather than error, and a toast
                    // tells the user.
                    downloadBean.setStatus(Constants.DOWNLOAD_NOT_YET);
                    CommonUtil.showToastShort(context, R.string.sdcardFill);
                }
                // show percent.
                else if (intent.hasExtra("rsltDownloadCompletePercent")) {
                    LogUtil.d(TAG, "[PERCENT] Book : " + bookBean.getBookName() + ", item id : "
                            + bookItemBean.getItemId() + ", display name : "
                            + bookItemBean.getDisplayName());
                    // The default of 0 is never used here, because this branch runs only when the
                    // extra is present.
                    final int percent = intent.getIntExtra("rsltDownloadCompletePercent", 0);
                    downloadBean.setStatus(Constants.DOWNLOAD_DOING);
                    downloadBean.setCompletePercent(percent);
                }

                // Downloading stopped: mark unfinished items as failed.
                if (!Session.hasKey("downloadingStatus")) {
                    // Once the Session flag is gone, any item that is neither completed nor in
                    // error is set back to not-yet. This overrides the status set above. For
                    // example, a percent intent of 40 that arrives after a stop sets DOING and
                    // then NOT_YET, while the stored percent stays 40.
                    LogUtil.d(TAG, "[STOP] stop download.");

                    if ((downloadBean.getStatus() != Constants.DOWNLOAD_COMPLETED)
                            && (downloadBean.getStatus() != Constants.DOWNLOAD_ERROR)) {
                        downloadBean.setStatus(Constants.DOWNLOAD_NOT_YET);
                    }
                }

                // The beans were changed in place, so notifying the adapter is enough to redraw
                // the rows.
                if (mListView != null) {
                    final DownloadListAdapter downloadListAdapter = (DownloadListAdapter) mListView.getExpandableListAdapter();
                    downloadListAdapter.notifyDataSetChanged();
                }
            } catch (Throwable t) {
                LogUtil.e(TAG, "onReceived error.", t);
            }
        }

    }

    class DeleteDownloadBookBroadcastReceiver extends BaseBroadcastReceiver {

        @Override
        protected void onReceived(Context context, Intent intent) {
            // Any delete reply triggers a full reload. The intent's contents are not read.
            updateDownloadList();
        }

    }

    private void updateDownloadList() {
        // The dialog cannot be cancelled by the user. It is closed by
        // DownloadListBroadcastReceiver when the list data arrives.
        showProgressDialog(R.string.notice, R.string.waiting, false);
        Intent it = new Intent("com.briderix.tingshubao.service.proc");
        it.putExtra("requestGetDownloadListData", "");
        startService(it);

        // Clearing the flag here stops onResume from reloading again straight after this request.
        Session.remove("downloadListChanged");
    }

    /**
     * Builds the popup shown on a child click. It holds a play button and a delete button, and
     * both act on mSelectedDownloadItemBean.
     */
    private void initScrollMenu() {
        mScrollMenu = new ScrollMenu(this);

        ImageButton playBtn = new ImageButton(this);
        playBtn.setBackgroundResource(R.drawable.play_btn_selector);

        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The popup is closed first, so it goes away even when no item is selected or
                    // the request fails.
                    mScrollMenu.dismiss();

                    if (mSelectedDownloadItemBean != null) {
                        showProgressDialog(R.string.notice, R.string.waiting, false);
                        // Sends the selected item bean to the service with the
                        // "requestGetDownloadBookItemList" request and shows a waiting dialog.
                        Intent it = new Intent("com.briderix.tingshubao.service.proc");
                        it.putExtra("requestGetDownloadBookItemList", "");
                        it.putExtra("paramDownloadBookItemBean",
                                mSelectedDownloadItemBean);
                        startService(it);
                    }
                } catch (Throwable t) {
                    LogUtil.e(TAG, "Play downloaded book item error.", t);
                    CommonUtil.showToastShort(VTabOffline.this, R.string.onProcessErr);
                }
            }

        });

        ImageButton deleteBtn = new ImageButton(this);
        deleteBtn.setBackgroundResource(R.drawable.delete_btn_selector);

        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    mScrollMenu.dismiss();
                    // Deletes just the single item, using its book id and item id. The delete
                    // reply then reloads the list through DeleteDownloadBookBroadcastReceiver.
                    DownloadBookManager.getInstance(VTabOffline.this).deleteBook(
                            mSelectedDownloadItemBean.getBookId(),
                            mSelectedDownloadItemBean.getBookItemBean().getItemId());
                } catch (Throwable t) {
                    LogUtil.e(TAG, "onClick error.", t);
                    CommonUtil.showToastShort(VTabOffline.this, R.string.onProcessErr);
                }
            }

        });

        mScrollMenu.addItem(playBtn);
        mScrollMenu.addItem(deleteBtn);
    }

    /**
     * Fill list data.
     * 
     * @param bookList
     *            book list.
     * @param downloadList
     *            download list.
     */
    private void fillListData(ArrayList<CfgBookBean> bookList,
            ArrayList<DownloadItemBean> downloadList) {
        // An empty or null download list only adds a toast. The adapter is still replaced, so the
        // old rows are cleared.
        if (CommonUtil.isEmpty(downloadList)) {
            CommonUtil.showToastShort(this, R.string.localListEmpty);
        }

        if (mListView != null) {
            mListView.setAdapter(new DownloadListAdapter(this, bookList, downloadList));
        }
    }

    @Override
    public void release() {
        if (mDownloadListReceiver != null) {
            unregisterReceiver(mDownloadListReceiver);
            mDownloadListReceiver = null;
        }

        if (mDownloadStatusReceiver != null) {
            unregisterReceiver(mDownloadStatusReceiver);
            mDownloadStatusReceiver = null;
        }

        if (mDeleteDownloadBookBroadcastReceiver != null) {
            unregisterReceiver(mDeleteDownloadBookBroadcastReceiver);
            mDeleteDownloadBookBroadcastReceiver = null;
        }

        LogUtil.d(TAG, "do release");
    }
}
