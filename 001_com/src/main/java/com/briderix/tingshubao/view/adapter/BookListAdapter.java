/*
 * Feeds the home screen's expandable list: groups are book types and children are the books of
 * each type, both taken from two Session entries. When the wall is enabled and free, an extra
 * group sits at position 0 and every type moves down one place, so lookups go through getBooks,
 * which undoes that shift. Rows are bound by bindBookRow, also used by FavoriteListAdapter, which
 * tags each row with its book and loads covers on a background thread into a static cache shared
 * by all instances.
 */
package com.briderix.tingshubao.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;
import com.briderix.tingshubao.utils.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 首页书籍分类列表的Adapter（分组为书籍类型，子项为该类型的书籍）
 */
public class BookListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "BookListAdapter";

	/**
	 * 已取得的封面（imgUrl -> Bitmap）
	 */
	private static final Map<String, Bitmap> sCovers = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private Context mContext = null;
	private LayoutInflater mInflater = null;

	/**
	 * 书籍类型，按首次出现的顺序
	 */
	private ArrayList<String> mGroupList = new ArrayList<String>();

	/**
	 * 类型 -> 该类型的书籍
	 */
	private HashMap<String, ArrayList<CfgBookBean>> mBookMap = new HashMap<String, ArrayList<CfgBookBean>>();

	/**
	 * 是否在第0组显示积分墙（VTabHome在同样的条件下把第0组的点击交给积分墙）
	 */
	private boolean mHasWallGroup = false;

	/**
	 * 构造方法
	 * 
	 * @param context Context
	 * @param bookList 全部书籍（分组取自GetBookListProcessor写入Session的数据）
	 */
	@SuppressWarnings("unchecked")
	public BookListAdapter(Context context, ArrayList<CfgBookBean> bookList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mHasWallGroup = CommonUtil.isUseWall() && CommonUtil.isFreeWall();

		Object groupObj = Session.get(Constants.SESSION_KEY_BOOK_GROUP_DATA);
		Object sortedObj = Session.get(Constants.SESSION_KEY_BOOK_SORTED_DATA);
		// Both objects must have the expected types or neither is used. The generic casts are
		// unchecked, so element types are not verified. The adapter keeps references to the
		// Session objects and does not copy them.
		if (groupObj instanceof ArrayList && sortedObj instanceof HashMap) {
			// GetBookListProcessor writes both keys together, books sorted newest first.
			mGroupList = (ArrayList<String>) groupObj;
			mBookMap = (HashMap<String, ArrayList<CfgBookBean>>) sortedObj;
		}
		LogUtil.d(TAG, "Groups : " + mGroupList.size() + ", wall group : " + mHasWallGroup);
	}

	/**
	 * 分组位置对应的书籍列表（积分墙分组及越界时为null）
	 */
	private ArrayList<CfgBookBean> getBooks(int groupPosition) {
		// Example with the wall group on and 3 types: position 0 gives index -1 and returns null,
		// and position 3 gives index 2, the last type.
		int index = mHasWallGroup ? groupPosition - 1 : groupPosition;
		if (index < 0 || index >= mGroupList.size()) {
			return null;
		}
		return mBookMap.get(mGroupList.get(index));
	}

	@Override
	public int getGroupCount() {
		// Example: 3 types plus the wall give 4 groups.
		return mGroupList.size() + (mHasWallGroup ? 1 : 0);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<CfgBookBean> books = getBooks(groupPosition);
		return books == null ? 0 : books.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (mHasWallGroup && groupPosition == 0) {
			return mContext.getString(R.string.hotApp);
		}
		return mGroupList.get(mHasWallGroup ? groupPosition - 1 : groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getBooks(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.book_list_group_row, parent, false);
		}
		// INVISIBLE keeps the icon's space, so the wall row's title sits where the other titles
		// do.
		boolean isWall = mHasWallGroup && groupPosition == 0;

		ImageView groupIcon = (ImageView) view.findViewById(R.id.groupIcon);
		groupIcon.setImageResource(isExpanded ? R.drawable.extend_icon02 : R.drawable.extend_icon01);
		groupIcon.setVisibility(isWall ? View.INVISIBLE : View.VISIBLE);

		((TextView) view.findViewById(R.id.groupName)).setText((String) getGroup(groupPosition));

		TextView countView = (TextView) view.findViewById(R.id.groupBookCount);
		if (isWall) {
			countView.setText("");
		} else {
			// Fills the bookCount format with this group's child count. A type with no entry in
			// the map shows 0.
			countView.setText(mContext.getString(R.string.bookCount, getChildrenCount(groupPosition)));
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.book_list_row, parent, false);
		}
		bindBookRow(view, (CfgBookBean) getChild(groupPosition, childPosition));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 把书籍信息显示在book_list_row中，并把书籍设为该行的Tag（各列表的点击处理从Tag取书籍）
	 */
	static void bindBookRow(View row, CfgBookBean bookBean) {
		ImageView image = (ImageView) row.findViewById(R.id.bookImage);
		// Reset first because a recycled row may still show the previous book's cover.
		image.setImageResource(R.drawable.book_image_default);
		((TextView) row.findViewById(R.id.bookName)).setText(bookBean.getBookName());
		((TextView) row.findViewById(R.id.bookStatus)).setText(bookBean.getBookStatus());
		((TextView) row.findViewById(R.id.bookUpdateTime)).setText(bookBean.getUpdateTime());
		// Set before showCover so the background task can later check that this row still shows
		// the same book.
		row.setTag(bookBean);
		showCover(row, image, bookBean.getImgUrl());
	}

	/**
	 * 书籍有imgUrl时显示其封面：已取得的直接显示，否则在后台取得，该行仍显示该书时显示（取得失败时保持默认封面）
	 */
	private static void showCover(final View row, final ImageView image, final String imgUrl) {
		// With no URL, the default cover set by bindBookRow stays.
		if (CommonUtil.isEmpty(imgUrl)) {
			return;
		}
		Bitmap cover = sCovers.get(imgUrl);
		if (cover != null) {
			image.setImageBitmap(cover);
			return;
		}
		// The network fetch runs off the main thread. A null result caches nothing and leaves the
		// default cover, so the next bind tries again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = new NetUtil().getBitmapFromUrl(imgUrl);
				if (bitmap == null) {
					return;
				}
				sCovers.put(imgUrl, bitmap);
				// Views may only be changed on the main thread, so the update is posted to the
				// main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Object shown = row.getTag();
						// The row may have been recycled for another book by now, so the bitmap is
						// applied only if the row's tag still has this URL.
						if (shown instanceof CfgBookBean && imgUrl.equals(((CfgBookBean) shown).getImgUrl())) {
							image.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}
}
