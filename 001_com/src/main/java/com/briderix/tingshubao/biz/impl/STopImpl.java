/*
 * Talks to the app's server about book ranking. getTopList requests the current ranked list and
 * unpacks it from a GetTopListDto, and recordBookClick reports one click for a book id. Both send
 * a labelled Container through IOFactory's container IO and check the reply code against -1.
 */
package com.briderix.tingshubao.biz.impl;

import com.quavatix.util.dto.GetTopListDto;
import com.quavatix.util.trans.Container;
import com.quavatix.util.trans.ContainerKit;
import com.quavatix.util.trans.io.IOFactory;
import com.briderix.tingshubao.biz.ifs.STop;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.net.URL;

public class STopImpl implements STop {
	private static final String TAG = "STopImpl";
	
	@Override
	public String[] getTopList() {
		String path = "http://app-server.example:6266/quavatixSpringServer/quavatix/topList";
		URL url = NetUtil.getUrl(path);
		ContainerKit kit = ContainerKit.me();
		// The request carries an empty string as its payload, so only the endpoint and label
		// select the action.
		Container container = IOFactory.getContainerIO().write(url, kit.create("", "取得小说排行列表"));
		// Stays null on failure, so callers must check it before use.
		String[] topList = null;
		if(container.getCode() == -1) {
			LogUtil.w(TAG, "get top list from my server failed.");
		} else {
			LogUtil.d(TAG, "get top list from my server success.");
			// The reply container is decoded into the DTO, and its output array is returned as it
			// is.
			GetTopListDto dto = kit.getData(GetTopListDto.class, container);
			topList = dto.getOutTopList();
		}
		
		return topList;
	}

	@Override
	public void recordBookClick(String bookId) {
		// An empty or null id sends nothing and only logs a warning.
		if(CommonUtil.isEmpty(bookId)) {
			LogUtil.w(TAG, "bookId is empty.");
		} else {
			String path = "http://app-server.example:6266/quavatixSpringServer/quavatix/recordClickCount";
			URL url = NetUtil.getUrl(path);
			ContainerKit kit = ContainerKit.me();
			Container container = IOFactory.getContainerIO().write(url, kit.create(bookId, "记录点击量"));
			if(container.getCode() == -1) {
				LogUtil.w(TAG, "record click count to my server failed.");
			} else {
				LogUtil.d(TAG, "record click count to my server success.");
			}
		}
	}

}
