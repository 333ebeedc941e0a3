/*
 * Keeps the user's favorite books in one in-memory list, loaded by Java serialization from a
 * private app file when the shared instance is built. Adding or deleting changes the list, shows a
 * toast and rewrites the whole file. After each successful save the file therefore mirrors the
 * list. Books are matched only by book id.
 */
package com.briderix.tingshubao.manager;

import android.content.Context;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FavoriteManager extends BaseManager {

	private static FavoriteManager me = null;

	// 收藏表内容
	private ArrayList<CfgBookBean> mFavoriteList = null;

	private FavoriteManager(Context context) {
		mContext = context;
		// 读取收藏表内容
		mFavoriteList = getFavoriteList();
		// A missing, empty or unreadable file yields null, so the list starts out empty instead.
		if (mFavoriteList == null) {
			mFavoriteList = new ArrayList<CfgBookBean>();
		}
	}

	public static final FavoriteManager getInstance(Context context) {
		if (me == null) {
			synchronized (FavoriteManager.class) {
				if (me == null) {
					me = new FavoriteManager(context);
				}
			}
		}
		return me;
	}

	/**
	 * 获取收藏表内容
	 */
	public ArrayList<CfgBookBean> getFavorites() {
		// Returns the same list object the manager changes, not a copy.
		return mFavoriteList;
	}

	public void addFavorite(CfgBookBean bookBean) {
		if (bookBean == null) {
			LogUtil.w(TAG, "Param is empty.");
			return;
		}
		// 是否已经存在
		if (hasBook(bookBean)) {
			CommonUtil.showToastShort(
					mContext,
					mContext.getString(R.string.favoriteBookExisted,
							bookBean.getBookName()));
			return;
		}

		// Only these five fields are copied into the stored bean; other fields of the argument are
		// not kept.
		CfgBookBean bean = new CfgBookBean();
		bean.setBookId(bookBean.getBookId());
		bean.setBookName(bookBean.getBookName());
		bean.setExplain(bookBean.getExplain());
		bean.setBookStatus(bookBean.getBookStatus());
		bean.setUpdateTime(bookBean.getUpdateTime());

		mFavoriteList.add(bean);

		CommonUtil.showToastShort(
				mContext,
				mContext.getString(R.string.addFavoriteSuccess,
						bookBean.getBookName()));

		// 保存文件
		saveFavorites();

	}

	public void deleteFavorite(CfgBookBean bookBean) {
		if (bookBean == null) {
			LogUtil.w(TAG, "Param is empty.");
			return;
		}

		if (CommonUtil.isEmpty(mFavoriteList)) {
			LogUtil.w(TAG, "mFavoriteList is empty, can't delete.");
			return;
		}

		for (CfgBookBean bean : mFavoriteList) {
			if (bean == null) {
				continue;
			}

			// The removal inside the for-each is followed at once by return, so the iterator never
			// advances after the list changes. If no id matches, nothing changes and no toast is
			// shown.
			if (bean.getBookId().equals(bookBean.getBookId())) {
				mFavoriteList.remove(bean);
				CommonUtil.showToastShort(
						mContext,
						mContext.getString(R.string.deleteFavoriteSuccess,
								bookBean.getBookName()));
				LogUtil.d(TAG, "Delete book id : " + bean.getBookId());

				// 保存文件
				saveFavorites();
				return;
			}

		}
	}

	/**
	 * 保存收藏表
	 */
	private void saveFavorites() {
		saveFavoriteList(mFavoriteList);
	}

	/**
	 * 保存收藏表到文件中
	 */
	private void saveFavoriteList(ArrayList<CfgBookBean> favoriteList) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any previous content, so each save writes the full list as a
			// single serialized object.
			fos = mContext.openFileOutput("cacahef.tsb",
					Context.MODE_PRIVATE);
			if (fos == null) {
				LogUtil.w(TAG, "saveFavoriteList FileOutputStream is empty.");
				return;
			}

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(favoriteList);
			oos.close();
		} catch (Throwable th) {
			// Failures are only logged; the in-memory list keeps the change even if the file was
			// not written.
			LogUtil.e(TAG, "saveFavoriteList error.", th);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable ig) {
				}
			}
		}
	}

	/**
	 * Returns null when the file does not exist, holds a null object or fails to read, and the
	 * deserialized list otherwise.
	 */
	private ArrayList<CfgBookBean> getFavoriteList() {
		ArrayList<CfgBookBean> favoriteList = null;

		FileInputStream fis = null;
		try {
			fis = mContext.openFileInput("cacahef.tsb");
			if (fis == null) {
				LogUtil.d(TAG, "Favorite FileInputStream is empty.");
				return favoriteList;
			}

			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			if (obj == null) {
				LogUtil.d(TAG, "Readed object is empty.");
				return favoriteList;
			}

			ois.close();
			favoriteList = (ArrayList<CfgBookBean>) obj;
		} catch (FileNotFoundException fnfe) {
			LogUtil.w(TAG, "Favorite list file not found.");
		} catch (Throwable th) {
			LogUtil.e(TAG, "getFavoriteList error.", th);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Throwable ig) {
				}
			}
		}
		return favoriteList;
	}

	/**
	 * Linear scan comparing book ids; null entries are skipped, and a null argument or an empty
	 * list gives false.
	 */
	private boolean hasBook(CfgBookBean bookBean) {
		boolean hasFlg = false;
		if (bookBean == null || CommonUtil.isEmpty(mFavoriteList)) {
			return hasFlg;
		}
		for (CfgBookBean bean : mFavoriteList) {
			if (bean == null) {
				continue;
			}
			if (bean.getBookId().equals(bookBean.getBookId())) {
				hasFlg = true;
				break;
			}
		}
		return hasFlg;
	}
}
