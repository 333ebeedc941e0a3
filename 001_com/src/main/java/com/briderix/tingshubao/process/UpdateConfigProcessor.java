/*
 * Brings the locally stored configuration in line with the server and reports the outcome through
 * one broadcast with action requestUpdateConfigData. run fetches the server's total config list
 * and compares each named item's update time with the stored copy to pick the items to refresh. It
 * then saves the server list and calls updateConfig, which first replaces the top list from the
 * top service and afterwards refreshes bookList, and top unless the top service already supplied
 * it, through the config reader. Progress messages are broadcast along the way, and each exit path
 * leaves one result extra on rsltIntent for the finally block to send.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.briderix.tingshubao.R;
import com.briderix.tingshubao.QuavatixApplication;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgTopBean;
import com.briderix.tingshubao.beans.CfgTotalItemBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.exception.NeedUpdateException;
import com.briderix.tingshubao.exception.UpdateBookListException;
import com.briderix.tingshubao.exception.UpdateTopListException;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * 更新配置信息
 */
public class UpdateConfigProcessor extends BaseProcessor {
	/** 从服务器更新top列表成功标识 */
	private boolean isUpdateTopFromServer = false;

	public UpdateConfigProcessor(final Context context, final Intent intent) {
		super(context, intent);
	}

	@Override
	public void run() {
		// Built before the try so the finally block can send it, whichever way run leaves.
		final Intent rsltIntent = new Intent("requestUpdateConfigData");
		try {
			if (CommonUtil.isConnectInternet(mContext) == false) {
				LogUtil.w(TAG, "Is not connected to the Internet.");
				rsltIntent.putExtra("rsltProcessError", "tatol");
				// Returning here still runs the finally block, so listeners receive
				// rsltProcessError with the value tatol.
				return;
			}

			// Tells listeners that checking has started; the extra carries a string resource id,
			// not text.
			sendBroadcast(new Intent("requestUpdateConfigData").putExtra("",
					R.string.checkVersionMsg));

			// 获取服务器上的总体配置列表数据
			final ArrayList<CfgTotalItemBean> serverTotalItemList = BizFactory
					.getIConfigReader().getTotalConfig();

			// 判断服务器上总体配置信息是否为空
			if (CommonUtil.isEmpty(serverTotalItemList)) {
				LogUtil.w(TAG, "Server total config is empty.");
				rsltIntent.putExtra("rsltProcessError", "tatol");
				return;
			}

			// 获取客户端总体配置列表
			final DBHandler dbHandler = DBHandler.getInstance(mContext);
			final ArrayList<CfgTotalItemBean> localTotalItemList = dbHandler
					.getTotalConfigList();

			final ArrayList<CfgTotalItemBean> waitUpdateTotalItemList;
			// 判断本地是否存有总体配置信息
			if (CommonUtil.isEmpty(localTotalItemList)) {
				LogUtil.d(TAG, "Local total config is empty.");
				// 本地未保存总体配置信息，将所有配置信息列为待更新列表
				waitUpdateTotalItemList = serverTotalItemList;
			} else {
				// 筛选出需要更新的配置信息列表
				waitUpdateTotalItemList = new ArrayList<CfgTotalItemBean>();
				// For each stored item, the first server item with the same name is found, and it
				// is queued only when its update time is later. Example: stored bookList at an
				// earlier time and server bookList at a later time queues the server bean; equal
				// times queue nothing.
				for (CfgTotalItemBean localItemBean : localTotalItemList) {
					if (localItemBean == null) {
						continue;
					}
					for (CfgTotalItemBean serverItemBean : serverTotalItemList) {
						if (serverItemBean == null) {
							continue;
						}
						if (localItemBean.getName().equals(
								serverItemBean.getName())) {
							// 转换本地保存的更新时间
							final Date localDate = CommonUtil
									.str2Date(localItemBean.getUpdateTime());
							// 转换服务器获得的更新时间
							final Date serverDate = CommonUtil
									.str2Date(serverItemBean.getUpdateTime());
							// 若服务器上的更新时间若在本地更新时间之后，则表示该配置需要更新
							if (serverDate.after(localDate) == true) {
								waitUpdateTotalItemList.add(serverItemBean);
							}
							break;
						}
					}
				}
				// A server item whose name is not stored locally is new, so it is fetched too.
				for (CfgTotalItemBean serverItemBean : serverTotalItemList) {
					if (serverItemBean == null) {
						continue;
					}
					// isStored stays false only when no stored item has this name. Example: server
					// items bookList and top against stored bookList alone add top here.
					boolean isStored = false;
					for (CfgTotalItemBean localItemBean : localTotalItemList) {
						isStored |= localItemBean != null
								&& localItemBean.getName().equals(serverItemBean.getName());
					}
					if (!isStored) {
						waitUpdateTotalItemList.add(serverItemBean);
					}
				}
			}

			// 将服务器最新总体配置信息保存到本地
			dbHandler.updateTotalConfigList(serverTotalItemList);

			// 通过待更新的总体配置信息进行分类更新
			updateConfig(waitUpdateTotalItemList);

			// 初始化推送SDK
			PushManager
					.startWork(QuavatixApplication.getAppContext(),
							0,
							CommonUtil.getMetaValue(mContext, "api_key"));

			// Reached only when every step above returned normally, including the push SDK start.
			rsltIntent.putExtra("rsltProcessSuccess", "");
		} catch (final NeedUpdateException e) {
			// A NeedUpdateException from any call in the try passes its message on as
			// rsltApkNeedUpdate, and the return still lets finally send it.
			rsltIntent.putExtra("rsltApkNeedUpdate", e.getMessage());
			return;
		} catch (final UpdateTopListException e) {
			// The two list exceptions come from updateConfig and its helpers and name the list
			// that failed.
			rsltIntent.putExtra("rsltProcessError", "top");
			return;
		} catch (final UpdateBookListException e) {
			rsltIntent.putExtra("rsltProcessError", "bookList");
			return;
		} catch (final Throwable e) {
			// Unexpected errors are reported as a failed total config update.
			rsltIntent.putExtra("rsltProcessError", "tatol");
			LogUtil.e(TAG, "UpdateBookConfigProcess error.", e);
		} finally {
			sendBroadcast(rsltIntent);
		}
	}

	/**
	 * 根据类型更新对应的配置信息并保存到数据库中
	 * 
	 * @param waitUpdateTotalItemList
	 *            待更新的总体配置信息列表，若未给定或无需更新，则不进行更新操作
	 * @throws UpdateTopListException
	 * @throws UpdateBookListException
	 */
	private void updateConfig(
			ArrayList<CfgTotalItemBean> waitUpdateTotalItemList)
			throws UpdateTopListException, UpdateBookListException {
		// Runs before the queue is examined, even when nothing needs updating. If it stores the
		// list, isUpdateTopFromServer makes the loop skip the top item. If it throws, updateConfig
		// ends before bookList is processed.
		updateTopListFromServer();

		if (CommonUtil.isEmpty(waitUpdateTotalItemList) == true) {
			LogUtil.d(TAG, "No config need update.");
			return;
		}
		for (CfgTotalItemBean totalItemBean : waitUpdateTotalItemList) {
			if (totalItemBean == null) {
				continue;
			}
			// Names are matched exactly, and items with any other name are passed over without a
			// log.
			if ("bookList".equals(totalItemBean.getName()) == true) {
				sendBroadcast(new Intent("requestUpdateConfigData").putExtra(
						"", R.string.updateBooksListMsg));
				updateBookList(totalItemBean);
			} else if ("top".equals(totalItemBean.getName()) == true
					&& isUpdateTopFromServer == false) {
				sendBroadcast(new Intent("requestUpdateConfigData").putExtra(
						"", R.string.updateTopListMsg));
				updateTopList(totalItemBean);
			}
		}
	}

	/**
	 * 更新书籍列表配置信息
	 * 
	 * @param bookListItem
	 *            总体配置中书籍列表配置信息
	 * @throws UpdateBookListException
	 */
	private void updateBookList(CfgTotalItemBean bookListItem)
			throws UpdateBookListException {
		if (bookListItem == null) {
			LogUtil.w(TAG, "Param is empty.");
			return;
		}

		try {
			// 获取服务器上书籍列表
			final ArrayList<CfgBookBean> serverBookList = BizFactory
					.getIConfigReader().getBookListConfig(bookListItem);
			// An empty server list leaves the stored books as they are and raises nothing.
			if (CommonUtil.isEmpty(serverBookList)) {
				LogUtil.w(TAG, "Book list from server is empty.");
				return;
			}

			// 获取本地书籍列表
			final DBHandler dbHandler = DBHandler.getInstance(mContext);
			final ArrayList<CfgBookBean> localBookList = dbHandler
					.getBookList();

			final ArrayList<CfgBookBean> addBookList;
			// addBookList only feeds the count logged below. It holds every server book when
			// nothing is stored, or the server books whose bookId is absent locally when the
			// server has more books, and otherwise null. Example: 5 server books against 3 stored,
			// all 3 sharing ids, gives 2.
			if (CommonUtil.isEmpty(localBookList)) {
				LogUtil.d(TAG, "Local book list is empty.");
				addBookList = serverBookList;
			} else if (serverBookList.size() > localBookList.size()) {
				// 服务器书籍列表多于本地书籍列表（数量上），筛选出本地没有的书籍
				addBookList = new ArrayList<CfgBookBean>();
				for (CfgBookBean serverBookBean : serverBookList) {
					if (serverBookBean == null) {
						continue;
					}
					boolean addBookFlg = true;
					for (CfgBookBean localBean : localBookList) {
						if (localBean == null) {
							continue;
						}
						if (localBean.getBookId().equals(
								serverBookBean.getBookId())) {
							addBookFlg = false;
							break;
						}
					}
					if (addBookFlg == true) {
						addBookList.add(serverBookBean);
					}
				}
			} else {
				addBookList = null;
			}
			// Whatever addBookList holds, the database is then updated from the full server list
			// together with its total config item.
			if (CommonUtil.isEmpty(addBookList) == false) {
				LogUtil.d(TAG, "New book count : " + addBookList.size());
			}
			// 按照服务器端书籍列表更新本地数据库
			dbHandler.updateBookList(bookListItem, serverBookList);
		} catch (final Throwable e) {
			// Every failure, including one from the database, becomes UpdateBookListException, so
			// run reports bookList.
			throw new UpdateBookListException(e);
		}
	}

	/**
	 * 更新top列表配置信息
	 * 
	 * @param topListItem
	 *            总体配置中top列表配置信息
	 * @throws UpdateTopListException
	 */
	private void updateTopList(final CfgTotalItemBean topListItem)
			throws UpdateTopListException {
		if (topListItem == null) {
			return;
		}
		try {
			// 获取top列表配置
			final ArrayList<CfgTopBean> topList = BizFactory.getIConfigReader()
					.getTopConfig(topListItem);
			if (CommonUtil.isEmpty(topList)) {
				LogUtil.d(TAG, "Top list is empty.");
				return;
			}

			final DBHandler dbHandler = DBHandler.getInstance(mContext);

			// 将列表配置保存到本地
			dbHandler.updateTopList(topListItem, topList);

		} catch (final Throwable e) {
			// Wrapped so that run reports top as the failed part.
			throw new UpdateTopListException(e);
		}
	}

	/**
	 * 从服务器更新top列表配置信息，以服务器数据为准
	 * 
	 * @throws UpdateTopListException
	 */
	private void updateTopListFromServer() throws UpdateTopListException {
		// Fetched outside the try, so an exception here reaches run unwrapped and is reported as
		// tatol, not top.
		final String[] topList = BizFactory.getSTop().getTopList();
		if (CommonUtil.isEmpty(topList) == true) {
			LogUtil.w(TAG, "Top list is empty.");
			return;
		}
		try {
			// Each returned id becomes a CfgTopBean carrying only its bookId, in server order, and
			// the list is stored with a null total config item.
			final ArrayList<CfgTopBean> cfgTopList = new ArrayList<CfgTopBean>();
			for (int i = 0; i < topList.length; i++) {
				final CfgTopBean topItem = new CfgTopBean();
				topItem.setBookId(topList[i]);
				cfgTopList.add(topItem);
			}
			// 保存到本地数据库
			DBHandler.getInstance(mContext).updateTopList(null, cfgTopList);
			isUpdateTopFromServer = true;
			LogUtil.d(TAG, "update top list from my server success.");
		} catch (final Throwable e) {
			isUpdateTopFromServer = false;
			LogUtil.d(TAG, "update top list from my server error.");
			throw new UpdateTopListException(e);
		}
	}
}
