/*
 * Shows the saved favorite books in a list and lets the user start playback of one or remove it.
 * The list is rebuilt from FavoriteManager on every resume, after a delete, and whenever a
 * broadcast with action requestRefreshFavoriteData arrives. The receiver for that broadcast is
 * registered in init and unregistered in release. Tapping a row sends the book to the processing
 * service with the requestBookItemListData flag. The context menu listener remembers the book
 * under the long-pressed row, so onContextItemSelected, which runs afterwards, can act on it.
 */
package com.briderix.tingshubao.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.manager.FavoriteManager;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.view.adapter.FavoriteListAdapter;
import com.briderix.tingshubao.view.common.BaseActivity;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;

import java.util.ArrayList;

/**
 * 收藏夹界面
 */
public class VTabFavorites extends BaseActivity {
    // 上下文菜单项ID
    private static int MENU_PLAY = 0;
    /**
     * Item id checked in onContextItemSelected; it must match the id passed to menu.add in the
     * context menu listener, or delete is never reached.
     */
    private static int MENU_DELETE = 2;
    // 收藏夹列表
    private ListView mFavoritesListView = null;
    // 上下文菜单
    private ListViewOnCreateContextMenuListener mOnCreateContextMenuListener = null;
    // 刷新收藏夹广播接收器
    private RefreshFavoriteBroadcastReceiver mRefreshFavoriteReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tab_favorites);
            // If setContentView or init throws, the toast is shown and the activity stays open
            // with its fields possibly null; the catch in onResume then absorbs the failure of
            // showFavorite.
            init();
        } catch (Throwable th) {
            LogUtil.e(TAG, "onCreate exception.", th);
            CommonUtil.showToastShort(this, R.string.onCreateErr);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Reloading on every resume picks up favorites that changed while another screen was
            // in front.
            showFavorite();
        } catch (Throwable th) {
            LogUtil.e(TAG, "onResume exception.", th);
            CommonUtil.showToastShort(this, R.string.onProcessErr);
        } 
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        LogUtil.d(TAG, "Item id : " + itemId);
        // Holds whichever book the last successful onCreateContextMenu stored, so this depends on
        // that method having run for the same long press; it stays null if no menu was ever built
        // successfully.
        CfgBookBean bookBean = mOnCreateContextMenuListener.getCfgBookBean();
        if (bookBean == null) {
            LogUtil.w(TAG, "Book bean is empty.");
        } else if (itemId == MENU_DELETE) {
            // 删除
            FavoriteManager.getInstance(this).deleteFavorite(bookBean);
            // 刷新列表
            showFavorite();
        } else if (itemId == MENU_PLAY) {
            // 显示进度条
            showProgressDialog(R.string.notice, R.string.waiting, false);
            // 启动服务获取数据并开始播放
            Intent it = new Intent("com.briderix.tingshubao.service.proc");
            it.putExtra("requestBookItemListData", "");
            it.putExtra("paramBookBean", bookBean);
            startService(it);
        }
        // Returns true for every item id, so the selection counts as handled even when nothing was
        // done.
        return true;
    }

    /**
     * <pre>
     * 1，初始化收藏夹
     * </pre>
     */
    private void init() {
        initBanner();
        // 标题
        setTitle(getString(R.string.favoriteTitle));
        // 广播接收器
        mRefreshFavoriteReceiver = new RefreshFavoriteBroadcastReceiver();
        // 上下文菜单
        mOnCreateContextMenuListener = new ListViewOnCreateContextMenuListener();
        // 收藏夹列表
        mFavoritesListView = (ListView) findViewById(R.id.favoritesList);
        // 收藏夹列表点击事件
        mFavoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                    // 取得绑定的书籍信息
                    CfgBookBean bookBean = (CfgBookBean) view.getTag();
                    if (bookBean == null) {
                        LogUtil.w(TAG, "CfgBookBean is empty.");
                    } else {
                        // 显示进度条
                        showProgressDialog(R.string.notice, R.string.waiting,
                                false);
                        // 启动服务获取数据并开始播放
                        Intent it = new Intent("com.briderix.tingshubao.service.proc");
                        it.putExtra("requestBookItemListData", "");
                        it.putExtra("paramBookBean", bookBean);
                        startService(it);
                    }
                } catch (Throwable th) {
                    LogUtil.e(TAG, "onChildClick exception.", th);
                    CommonUtil.showToastShort(VTabFavorites.this, R.string.onProcessErr);
                }
            }
        });
        mFavoritesListView.setOnCreateContextMenuListener(mOnCreateContextMenuListener);
        IntentFilter itf = new IntentFilter("requestRefreshFavoriteData");
        // From here on, a requestRefreshFavoriteData broadcast calls showFavorite on this activity
        // until release unregisters it.
        this.registerReceiver(mRefreshFavoriteReceiver, itf);
    }

    /**
     * 显示收藏夹
     */
    private void showFavorite() {
        ArrayList<CfgBookBean> favoritesList = FavoriteManager.getInstance(this).getFavorites();
        // A new adapter is built on each call rather than updating the old one; when
        // CommonUtil.isEmpty reports the list empty, a fresh empty ArrayList is passed so the
        // adapter always receives a list object.
        if (CommonUtil.isEmpty(favoritesList)) {
            favoritesList = new ArrayList<CfgBookBean>();
        }
        mFavoritesListView.setAdapter(new FavoriteListAdapter(this, favoritesList));
    }

    /**
     * 资源释放
     */
    @Override
    public void release() {
        // Clearing the field after unregistering keeps a second release call from unregistering
        // the same receiver again, which Android rejects with an exception.
        if (this.mRefreshFavoriteReceiver != null) {
            this.unregisterReceiver(mRefreshFavoriteReceiver);
            mRefreshFavoriteReceiver = null;
        }
        LogUtil.d(TAG, "do release");
    }

    /**
     * <pre>
     * 列表上下文菜单
     * </pre>
     */
    class ListViewOnCreateContextMenuListener implements View.OnCreateContextMenuListener {
        private CfgBookBean bookBean = null;

        protected CfgBookBean getCfgBookBean() {
            return bookBean;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            try {
                ListView list = (ListView) v;
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Stores the adapter item for the pressed position in the field read later by
                // onContextItemSelected; if a cast fails first, the previously stored book stays
                // in place.
                bookBean = (CfgBookBean) list.getItemAtPosition(info.position);
                // 添加菜单不是通过getMenuInflater，而是通过add，所以这里应该自己处理传递进来的参数
                menu.setHeaderTitle(R.string.optionTitle);
                // Only the delete entry is added to this menu.
                menu.add(0, MENU_DELETE, 0, R.string.deleteFromFavorite);
            } catch (Throwable th) {
                LogUtil.e(TAG, "onCreateContextMenu error.", th);
            }
        }
    }

    /**
     * <pre>
     * 刷新收藏夹广播接收器
     * </pre>
     */
    class RefreshFavoriteBroadcastReceiver extends BaseBroadcastReceiver {
        RefreshFavoriteBroadcastReceiver() {
            // 收藏列表不需要校验token
            this.setCheckToken(false);
        }

        @Override
        protected void onReceived(Context context, Intent intent) {
            try {
                // 刷新收藏夹
                showFavorite();
            } catch (Throwable th) {
                LogUtil.e(TAG, "onReceived error.", th);
                CommonUtil.showToastShort(VTabFavorites.this, R.string.onProcessErr);
            }
        }
    }

}
