/*
 * Shows the top-book list fetched from the background service and opens a book's item list on tap.
 * init registers a receiver for "requestTopListData" and then sends the same request to the
 * service with the action "com.briderix.tingshubao.service.proc". The reply broadcast fills the
 * list with a TopBookListAdapter. Tapping a row sends that row's CfgBookBean back to the service
 * as a "requestBookItemListData" request. release unregisters the receiver.
 */
package com.briderix.tingshubao.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.view.adapter.TopBookListAdapter;
import com.briderix.tingshubao.view.common.BaseActivity;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;

import java.util.ArrayList;

public class VTabTop extends BaseActivity {

    private ListView mTopListView = null;

    private TopBookListBroadcastReceiver mTopBookReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tab_top);
            init();
        } catch (Throwable t) {
            LogUtil.e(TAG, "onCreate exception.", t);
            CommonUtil.showToastShort(VTabTop.this, R.string.onCreateErr);
        }
    }

    private void init() {
        initBanner();
        // The receiver is created before it is registered further down in init.
        mTopBookReceiver = new TopBookListBroadcastReceiver();
        setTitle(getString(R.string.topTitle));

        mTopListView = (ListView) findViewById(R.id.topList);

        mTopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                    // The row's tag is read as its CfgBookBean. A row without a tag is only
                    // logged, and no request is sent.
                    CfgBookBean bookBean = (CfgBookBean) view.getTag();
                    if (bookBean == null) {
                        LogUtil.w(TAG, "CfgBookBean is empty.");
                    } else {
                        // The waiting dialog cannot be cancelled and is not dismissed anywhere in
                        // this class.
                        showProgressDialog(R.string.notice, R.string.waiting, false);
                        Intent it = new Intent("com.briderix.tingshubao.service.proc");
                        it.putExtra("requestBookItemListData", "");
                        it.putExtra("paramBookBean", bookBean);
                        startService(it);
                    }
                } catch (Throwable t) {
                    LogUtil.e(TAG, "onChildClick exception.", t);
                    CommonUtil.showToastShort(VTabTop.this, R.string.onProcessErr);
                }
            }
        });

        // The receiver is registered before the service is started, so the reply cannot arrive
        // before it is listening.
        IntentFilter itf = new IntentFilter("requestTopListData");
        registerReceiver(mTopBookReceiver, itf);

        Intent it = new Intent("com.briderix.tingshubao.service.proc");
        it.putExtra("requestTopListData", "");
        startService(it);
    }

    class TopBookListBroadcastReceiver extends BaseBroadcastReceiver {

        @Override
        protected void onReceived(Context context, Intent intent) {
            try {
                // An error extra takes priority over any list data. A null or empty list shows a
                // toast and leaves the current adapter in place.
                if (intent.hasExtra("rsltProcessError")) {
                    CommonUtil.showToastLong(context, R.string.getTopListErr);
                } else {
                    ArrayList<CfgBookBean> topBookList = (ArrayList<CfgBookBean>) intent
                            .getSerializableExtra("rsltTopListData");

                    if (CommonUtil.isEmpty(topBookList)) {
                        CommonUtil.showToastLong(VTabTop.this, R.string.topListEmpty);
                    } else {
                        // Do fill Top list data.
                        mTopListView.setAdapter(new TopBookListAdapter(VTabTop.this, topBookList));
                    }
                }
            } catch (Throwable t) {
                LogUtil.e(TAG, "onReceived exception.", t);
                CommonUtil.showToastShort(VTabTop.this, R.string.onProcessErr);
            }
        }

    }

    @Override
    public void release() {
        // The null check and the reset to null keep a repeated release from unregistering twice.
        if (mTopBookReceiver != null) {
            unregisterReceiver(mTopBookReceiver);
            mTopBookReceiver = null;
        }

        LogUtil.d(TAG, "do release");
    }

}
