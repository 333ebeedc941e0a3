/*
 * Shows one check-box row per chapter name and writes every click straight into the caller's
 * boolean array, so the selection is read from that array and not from the adapter. Listeners are
 * rebuilt on every getView, so a recycled row always writes to the position it currently shows.
 */
package com.briderix.tingshubao.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briderix.tingshubao.R;

/**
 * 下载章节选择列表的Adapter（勾选状态直接写回调用方的数组）
 */
public class BookItemSelectAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;

	/**
	 * 调用方的数组（不复制：调用方会直接修改并读取）
	 */
	private String[] mDisplayNames = null;
	private boolean[] mSelectedFlags = null;

	/**
	 * 构造方法
	 * 
	 * @param context Context
	 * @param displayNames 章节显示名
	 * @param selectedFlags 各章节的勾选状态
	 */
	public BookItemSelectAdapter(Context context, String[] displayNames, boolean[] selectedFlags) {
		mInflater = LayoutInflater.from(context);
		mDisplayNames = displayNames;
		mSelectedFlags = selectedFlags;
	}

	@Override
	public int getCount() {
		if (mDisplayNames == null || mSelectedFlags == null) {
			return 0;
		}
		// The row count is the shorter array's length, so the extra entries of the longer array
		// never show. Example: 5 names and 3 flags give 3 rows.
		return Math.min(mDisplayNames.length, mSelectedFlags.length);
	}

	@Override
	public Object getItem(int position) {
		return mDisplayNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.book_select_row, parent, false);
		}
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		checkBox.setChecked(mSelectedFlags[position]);
		// Replaced on every bind and capturing the current position, so a recycled row never
		// writes to the slot it showed before.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs, the check box has already toggled itself, so its new
				// state is copied into the array.
				mSelectedFlags[position] = checkBox.isChecked();
			}
		});
		// A click anywhere on the row toggles its check box as well.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBox.setChecked(!checkBox.isChecked());
				// Read back after setChecked so the array matches what the box shows.
				mSelectedFlags[position] = checkBox.isChecked();
			}
		});
		((TextView) view.findViewById(R.id.bookItemDisplayName)).setText(mDisplayNames[position]);
		return view;
	}
}
