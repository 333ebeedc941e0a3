/*
 * One-shot TimerTask that makes a still-showing progress dialog cancelable. BaseActivity schedules
 * it for non-cancelable dialogs so the user can back out if the dialog is never dismissed.
 */
package com.briderix.tingshubao.view.common;

import android.app.ProgressDialog;
import android.util.Log;

import java.util.TimerTask;

public class ProgressDialogTimer extends TimerTask {
	
	private static final String TAG = "ProgressDialogTimer";

    private ProgressDialog pd = null;

    public ProgressDialogTimer(ProgressDialog pd) {
    	// A null dialog is rejected here, so run() always has one to check.
    	if (pd == null) {
    		throw new IllegalArgumentException();
    	}
        this.pd = pd;
    }

    @Override
    public void run() {
    	try {
    		if (pd != null && pd.isShowing()) {
    			pd.setCancelable(true);
    		}
    	} catch (Throwable tr) {
    		Log.e(TAG + "run", "Set progress dialog canelabel exception.", tr);
    	}
    }

}
