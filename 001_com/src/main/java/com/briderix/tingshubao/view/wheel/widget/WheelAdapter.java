package com.briderix.tingshubao.view.wheel.widget;

/**
 * Supplies item count, text and width hint to WheelView.
 */
public interface WheelAdapter {
	/**
	 * Gets items count.
	 * @return the count of wheel items.
	 */
    int getItemsCount();
    /**
     * Gets a wheel item text.
     * @param index the item index.
     * @return the item text or null.
     */
    String getItem(int index);
    
    /**
     *  Gets maximum item length. It is used to determine the wheel width.
     *  If -1 is returned there will be no weels limit.
     *  @return the maximum length of item texts or -1.
     */
    int getMaximumLength();
}
