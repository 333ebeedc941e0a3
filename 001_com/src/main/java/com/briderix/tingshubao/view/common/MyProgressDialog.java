/*
 * Subclass of ProgressDialog with only a pass-through constructor, so it behaves as ProgressDialog
 * does.
 */
package com.briderix.tingshubao.view.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度对话框
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}
}
