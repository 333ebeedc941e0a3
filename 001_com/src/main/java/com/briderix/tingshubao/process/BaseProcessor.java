/*
 * Base for background jobs run as Runnables; it checks the creating intent and tags every reply
 * broadcast it sends.
 */
package com.briderix.tingshubao.process;

import android.content.Context;
import android.content.Intent;

public abstract class BaseProcessor implements Runnable {
	protected final String TAG = getClass().getSimpleName();
	
	protected Context mContext = null;	
	protected Intent mIntent = null;

	public BaseProcessor(Context c, Intent it) {
		if (c == null || it == null
				|| (!it.hasExtra("tokenId") && !it.hasExtra("CMD_TYPE"))) {
			throw new IllegalArgumentException("Params is error!");
		}

		mContext = c;
		mIntent = it;
	}

	protected void sendBroadcast(Intent intent) {
		if (intent == null) {
			throw new IllegalArgumentException();
		}
		
		// Each reply carries the tokenId of the request that created this job; it is null when
		// that request had only CMD_TYPE.
		String tokenId = mIntent.getStringExtra("tokenId");
		intent.putExtra("tokenId", tokenId);
		
		intent.putExtra("fromBaseProcess", "fromBaseProcess");
		
		mContext.sendBroadcast(intent);
	}
}
