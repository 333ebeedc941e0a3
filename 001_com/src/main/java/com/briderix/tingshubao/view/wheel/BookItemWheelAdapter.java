/*
 * Adapts a list of book item beans to the wheel's text interface. The item count is the list size,
 * and each item's text is its display name, with null shown as an empty string. Names longer than
 * ten characters are cut to ten plus "...", which caps the reported maximum length.
 */
package com.briderix.tingshubao.view.wheel;

import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.view.wheel.widget.WheelAdapter;

import java.util.ArrayList;

public class BookItemWheelAdapter implements WheelAdapter{
	
	private static final int TEXT_MAX_LENGTH = 10;
	
	private ArrayList<CfgBookItemBean> mBookItemList = null;
	
	/** Constructor */
	public BookItemWheelAdapter(ArrayList<CfgBookItemBean> bookItemList ) {
		// A null list is rejected here, so the other methods need no null check.
		if(bookItemList == null ){
			throw new IllegalArgumentException();
		}
		mBookItemList = bookItemList; 
	}

	public int getItemsCount() {
		return mBookItemList.size();
	}

	public String getItem(int index) {
		String displayName = mBookItemList.get(index).getDisplayName();
		if(displayName == null ){
			displayName = "";
		}else if (displayName.length() > TEXT_MAX_LENGTH) {
			// A 12-character name becomes its first 10 characters plus "...", which is 13
			// characters in all.
			displayName = displayName.substring(0, TEXT_MAX_LENGTH) + "...";
		}
		return displayName;
	}

	public int getMaximumLength() {		 
		// A cut name shows TEXT_MAX_LENGTH characters and "...".
		return TEXT_MAX_LENGTH + 3;
	}
}
