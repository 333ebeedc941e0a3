/*
 * Groups the download queue by book for the offline list. The constructor first builds the book
 * groups in the order given, dropping nulls and books whose trimmed id was already seen, then
 * files each download item under the group with the same trimmed id. mBookList and mItemLists stay
 * the same length, so one group position indexes both. Group rows show done/total counts and are
 * tagged as group views. Child rows show a status text and are tagged with their DownloadItemBean,
 * and getDownloadItemBean returns that same instance so a caller can update it in place.
 */
package com.briderix.tingshubao.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.LogUtil;

import java.util.ArrayList;

/**
 * 离线下载列表的Adapter（分组为书籍，子项为该书籍的下载章节及其状态）
 */
public class DownloadListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "DownloadListAdapter";

	private Context mContext = null;
	private LayoutInflater mInflater = null;

	/**
	 * 书籍，按下载队列的顺序，无null无重复
	 */
	private ArrayList<CfgBookBean> mBookList = new ArrayList<CfgBookBean>();

	/**
	 * 与mBookList同位置的书籍的下载章节
	 */
	private ArrayList<ArrayList<DownloadItemBean>> mItemLists = new ArrayList<ArrayList<DownloadItemBean>>();

	/**
	 * 构造方法
	 * 
	 * @param context Context
	 * @param bookList 下载队列中的书籍（可为null，可含null及重复）
	 * @param downloadList 下载队列（可为null）
	 */
	public DownloadListAdapter(Context context, ArrayList<CfgBookBean> bookList,
			ArrayList<DownloadItemBean> downloadList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		if (bookList != null) {
			for (CfgBookBean bookBean : bookList) {
				// Duplicates are found through indexOfBook, so "b1" and " b1 " count as the same
				// book and only the first is kept.
				if (bookBean != null && indexOfBook(bookBean.getBookId()) < 0) {
					mBookList.add(bookBean);
					// An empty item list is added with each book, keeping the two lists in step.
					mItemLists.add(new ArrayList<DownloadItemBean>());
				}
			}
		}

		if (downloadList != null) {
			for (DownloadItemBean itemBean : downloadList) {
				if (itemBean == null) {
					continue;
				}
				int index = indexOfBook(itemBean.getBookId());
				if (index < 0) {
					// Items whose book was not in bookList are logged and left out of the display.
					LogUtil.w(TAG, "No book for download item, book id : " + itemBean.getBookId());
				} else {
					mItemLists.get(index).add(itemBean);
				}
			}
		}
	}

	/**
	 * 书籍ID在分组中的位置（没有时为-1）
	 */
	private int indexOfBook(String bookId) {
		// A null id is compared as "", and trimming both sides keeps surrounding whitespace from
		// splitting a book into two groups. A group whose own id is null never matches.
		String id = bookId == null ? "" : bookId.trim();
		for (int i = 0; i < mBookList.size(); i++) {
			String groupBookId = mBookList.get(i).getBookId();
			if (groupBookId != null && id.equals(groupBookId.trim())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 取得分组的书籍ID
	 * 
	 * @param groupPosition 分组位置
	 * @return 书籍ID，位置无效时为null
	 */
	public String getBookId(int groupPosition) {
		// Out-of-range positions give null instead of throwing.
		if (groupPosition < 0 || groupPosition >= mBookList.size()) {
			return null;
		}
		return mBookList.get(groupPosition).getBookId();
	}

	/**
	 * 按书名和章节ID取得列表中显示的下载条目
	 * 
	 * @param bookName 书名
	 * @param itemId 章节ID
	 * @return 下载条目（列表显示的同一实例），没有时为null
	 */
	public DownloadItemBean getDownloadItemBean(String bookName, String itemId) {
		if (bookName == null || itemId == null) {
			return null;
		}
		for (int i = 0; i < mBookList.size(); i++) {
			// Books are matched by exact name, while chapter ids are trimmed. The first matching
			// chapter across all books with that name is returned.
			if (!bookName.equals(mBookList.get(i).getBookName())) {
				continue;
			}
			for (DownloadItemBean itemBean : mItemLists.get(i)) {
				CfgBookItemBean bookItemBean = itemBean.getBookItemBean();
				if (bookItemBean != null && bookItemBean.getItemId() != null
						&& itemId.trim().equals(bookItemBean.getItemId().trim())) {
					return itemBean;
				}
			}
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		return mBookList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mItemLists.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mBookList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mItemLists.get(groupPosition).get(childPosition);
	}

	/**
	 * VTabOffline把长按菜单的id当作分组位置使用，所以id即位置
	 */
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
		((ImageView) view.findViewById(R.id.groupIcon)).setImageResource(
				isExpanded ? R.drawable.extend_icon02 : R.drawable.extend_icon01);
		((TextView) view.findViewById(R.id.groupName)).setText(mBookList.get(groupPosition).getBookName());
		// Downloaded chapters / all chapters of the book.
		int completed = 0;
		// Example: 2 DOWNLOAD_COMPLETED items out of 5 in the group show "2/5".
		for (DownloadItemBean itemBean : mItemLists.get(groupPosition)) {
			if (itemBean.getStatus() == Constants.DOWNLOAD_COMPLETED) {
				completed++;
			}
		}
		((TextView) view.findViewById(R.id.groupBookCount)).setText(
				completed + "/" + getChildrenCount(groupPosition));
		// VTabOffline offers "delete book" only for rows tagged as group rows.
		view.setTag(Constants.GROUP_VIEW);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.download_list_row, parent, false);
		}
		DownloadItemBean itemBean = mItemLists.get(groupPosition).get(childPosition);
		CfgBookItemBean bookItemBean = itemBean.getBookItemBean();
		((TextView) view.findViewById(R.id.itemName)).setText(
				bookItemBean == null ? "" : bookItemBean.getDisplayName());
		((TextView) view.findViewById(R.id.downloadStatus)).setText(getStatusText(itemBean));
		// Tagged with the bean itself, the same instance that getDownloadItemBean returns.
		view.setTag(itemBean);
		return view;
	}

	/**
	 * 下载状态的显示文字
	 */
	private String getStatusText(DownloadItemBean itemBean) {
		switch (itemBean.getStatus()) {
		case Constants.DOWNLOAD_COMPLETED:
			return mContext.getString(R.string.downloadCompleted);
		case Constants.DOWNLOAD_ERROR:
			return mContext.getString(R.string.downloadErr);
		// Shows 0 whatever completePercent holds. Only DOWNLOAD_DOING uses the stored percentage.
		case Constants.DOWNLOAD_PREPARE:
			return mContext.getString(R.string.downloadPercent, 0);
		case Constants.DOWNLOAD_DOING:
			return mContext.getString(R.string.downloadPercent, itemBean.getCompletePercent());
		default:
			// Any status other than the four above, including one never set, reads as waiting.
			return mContext.getString(R.string.downloadWaiting);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
