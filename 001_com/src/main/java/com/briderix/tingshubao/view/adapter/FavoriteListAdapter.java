/*
 * Simple list adapter over a list of books. Each row is bound through BookListAdapter.bindBookRow,
 * so rows look and act like the home list's children, including the book tag and background cover
 * loading.
 */
package com.briderix.tingshubao.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;

import java.util.ArrayList;

/**
 * 收藏夹及搜索结果列表的Adapter（行的Tag和getItem都是书籍，列表可为空）
 */
public class FavoriteListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private ArrayList<CfgBookBean> mBookList = null;

	/**
	 * 构造方法
	 * 
	 * @param context Context
	 * @param bookList 收藏或搜索到的书籍
	 */
	public FavoriteListAdapter(Context context, ArrayList<CfgBookBean> bookList) {
		mInflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so getCount is 0 instead of throwing. A non-null list
		// is kept by reference, so the caller's later changes show after notifyDataSetChanged.
		mBookList = bookList == null ? new ArrayList<CfgBookBean>() : bookList;
	}

	@Override
	public int getCount() {
		return mBookList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.book_list_row, parent, false);
		}
		BookListAdapter.bindBookRow(view, mBookList.get(position));
		return view;
	}
}
