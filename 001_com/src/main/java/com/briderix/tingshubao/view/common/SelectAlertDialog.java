/*
 * An AlertDialog subclass whose protected constructor only passes its context to the superclass.
 */
package com.briderix.tingshubao.view.common;

import android.app.AlertDialog;
import android.content.Context;

public class SelectAlertDialog extends AlertDialog {
	protected SelectAlertDialog(Context context) {
		super(context);

	}

}
