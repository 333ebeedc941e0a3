/*
 * Adds nothing to FavoriteListAdapter and only gives ranking lists their own type. Rows appear in
 * exactly the order of the given list.
 */
package com.briderix.tingshubao.view.adapter;

import android.content.Context;

import com.briderix.tingshubao.beans.CfgBookBean;

import java.util.ArrayList;

/**
 * 排行榜书籍列表的Adapter（按给定顺序显示，行的Tag为书籍）
 */
public class TopBookListAdapter extends FavoriteListAdapter {

	/**
	 * 构造方法
	 * 
	 * @param context Context
	 * @param bookList 排行榜书籍（按排名排列）
	 */
	public TopBookListAdapter(Context context, ArrayList<CfgBookBean> bookList) {
		super(context, bookList);
	}
}
