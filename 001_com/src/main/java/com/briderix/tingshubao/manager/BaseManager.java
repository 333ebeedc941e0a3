/*
 * Gives each manager a class-named log tag and a context field.
 */
package com.briderix.tingshubao.manager;

import android.content.Context;

public class BaseManager {

	protected final String TAG = getClass().getSimpleName();
	protected Context mContext = null;
}
