/*
 * Lets the user search books by name and open one through a background service. The search button
 * sends the name to the service under the "requestSearchBook" extra. The reply arrives as a
 * "requestSearchBook" broadcast, and its book list fills the list view. Tapping a result reads the
 * book from the row's tag, shows a waiting dialog and asks the service for that book's item list.
 * A "requestMediaPlayerOpened" broadcast finishes this screen, and release unregisters both
 * receivers.
 */
package com.briderix.tingshubao.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.view.adapter.FavoriteListAdapter;
import com.briderix.tingshubao.view.common.BaseActivity;

import java.util.ArrayList;

public class VSearch extends BaseActivity {
    private ListView mResultListView = null;
    private EditText mSearchEditText = null;
    private ImageButton mSearchImageButton = null;

    /**
     * Holds the last name sent to the service. A click with the same text is skipped, even when
     * that search found nothing, until a different name has been searched.
     */
    private String mSearchBookName = "";

    private SearchBookResultBroadcastReceiver mSearchBookResultBroadcastReceiver = null;
    private FinishSelfBroadcastReceiver mFinishSelfBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        init();
    }

    private void init() {
        setTitle(getString(R.string.searchTitle));

        mResultListView = (ListView)findViewById(R.id.resultList);
        mSearchEditText = (EditText)findViewById(R.id.bookName);
        mSearchImageButton = (ImageButton)findViewById(R.id.search);

        mSearchBookResultBroadcastReceiver = new SearchBookResultBroadcastReceiver();

        // The reply's action is the same string as the request's extra key.
        IntentFilter filter = new IntentFilter("requestSearchBook");
        registerReceiver(mSearchBookResultBroadcastReceiver, filter);

        mFinishSelfBroadcastReceiver = new FinishSelfBroadcastReceiver();
        // Any broadcast with this action finishes the activity.
        IntentFilter filter1 = new IntentFilter("requestMediaPlayerOpened");
        registerReceiver(mFinishSelfBroadcastReceiver, filter1);

        // 音频列表的单击事件的注册
        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The book comes from the row view's tag, not from the adapter position, so a
                    // row without a tag is ignored.
                    CfgBookBean bookBean = (CfgBookBean) view.getTag();

                    // 若BookBean为空，则不作处理
                    if(bookBean == null) {
                        LogUtil.w(TAG, "CfgBookBean is empty.");
                        return;
                    }

                    showProgressDialog(R.string.notice, R.string.waiting, false);

                    // 根据书籍获取书籍的音频列表
                    Intent it = new Intent("com.briderix.tingshubao.service.proc");
                    it.putExtra("requestBookItemListData", "");
                    it.putExtra("paramBookBean", bookBean);
                    startService(it);
                } catch (Throwable th) {
                    LogUtil.e(TAG, "onChildClick exception.", th);
                    CommonUtil.showToastShort(VSearch.this, R.string.onProcessErr);
                }
            }
        });

        // 搜索书籍名称
        mSearchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String bookName = mSearchEditText.getText().toString();

                    // 书名为空时给出提示，与上次搜索的书名相同时不重复搜索
                    if(CommonUtil.isEmpty(bookName)) {
                        CommonUtil.showToastShort(VSearch.this, R.string.searchHint);
                    } else if(!mSearchBookName.equals(bookName)) {
                        // 通知Service获取搜索结果
                        Intent it = new Intent("com.briderix.tingshubao.service.proc");
                        it.putExtra("requestSearchBook", "");
                        it.putExtra("paramSearchBookName", bookName);
                        startService(it);
                        // Kept once the request is sent, so a failed send can be retried.
                        mSearchBookName = bookName;

                        // The keyboard closes only when a request was actually sent.
                        CommonUtil.closeSoftKeyboard(VSearch.this);
                    }
                } catch (Throwable th) {
                    CommonUtil.showToastLong(VSearch.this, R.string.searchFailed);
                    LogUtil.e(TAG, "mSearchImageButton onClick error.", th);
                }
            }
        });
    }

    @Override
    public void release() {
        // Each receiver is unregistered at most once, since its field is nulled afterwards.
        if (mSearchBookResultBroadcastReceiver != null) {
            unregisterReceiver(mSearchBookResultBroadcastReceiver);
            mSearchBookResultBroadcastReceiver = null;
        }

        if (mFinishSelfBroadcastReceiver != null) {
            unregisterReceiver(mFinishSelfBroadcastReceiver);
            mFinishSelfBroadcastReceiver = null;
        }
    }

    private class FinishSelfBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    private class SearchBookResultBroadcastReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null or empty result becomes an empty list, so the adapter is still replaced
                // and earlier results disappear, with a toast saying nothing was found.
                ArrayList<CfgBookBean> bookList = (ArrayList<CfgBookBean>) intent.getSerializableExtra("rsltSearchBookResult");
                if(CommonUtil.isEmpty(bookList)) {
                    bookList = new ArrayList<CfgBookBean>();
                    CommonUtil.showToastLong(VSearch.this, R.string.searchResultEmpty);
                }
                mResultListView.setAdapter(new FavoriteListAdapter(VSearch.this, bookList));
            } catch (Throwable th) {
                // Any error while reading the result, such as a failed cast, shows the
                // search-failed toast instead.
                CommonUtil.showToastLong(VSearch.this, R.string.searchFailed);
                LogUtil.e(TAG, "SearchBookResultBroadcastReceiver error.", th);
            }
        }
    }
}
