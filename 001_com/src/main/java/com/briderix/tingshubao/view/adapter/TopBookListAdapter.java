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
 * 排行榜书籍列表的Adapter（按给定顺序显示，行的Tag为书籍）
 */
public class TopBookListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private ArrayList<CfgBookBean> mBookList = null;

	/**
	 * 构造方法
	 * 
	 * @param context Context
	 * @param bookList 排行榜书籍（按排名排列）
	 */
	public TopBookListAdapter(Context context, ArrayList<CfgBookBean> bookList) {
		mInflater = LayoutInflater.from(context);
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
