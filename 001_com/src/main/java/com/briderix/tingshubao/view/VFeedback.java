/*
 * Shows a feedback form with a title spinner and a text box. The send button checks for an active
 * network and a non-blank title and content. It then passes the trimmed values in a FeedbackBean
 * to a service through an intent and closes once the user acknowledges. Leaving with text entered,
 * by the back key or the back button, asks for confirmation first, while a blank form closes at
 * once.
 */
package com.briderix.tingshubao.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.quavatix.util.bean.FeedbackBean;
import com.briderix.tingshubao.R;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.view.common.BaseActivity;

public class VFeedback extends BaseActivity
{
	private EditText mContent;
	private Spinner mTitle;
	private ImageButton rightBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}
	
	private void init()
	{
		setContentView(R.layout.feedback);
		
		setTitle(getString(R.string.feedback));
		
		mTitle = (Spinner) findViewById(R.id.feedbackTitle);
		mContent = (EditText) findViewById(R.id.feedbackContent);

		rightBtn = (ImageButton) findViewById(R.id.rightBtn);
		rightBtn.setBackgroundResource(R.drawable.send_btn_selector);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) VFeedback.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
					// getActiveNetworkInfo gives null when no network is active; only that case is
					// rejected, and the network's connected state is not checked further.
					if (activeNetInfo == null)
					{
						CommonUtil.showToastLong(VFeedback.this, R.string.noInternet);
						return;
					}
					// Checks run in the order network, title, content; the first failure shows its
					// message and stops the send.
					if (CommonUtil.isEmptyTrim(mTitle.getSelectedItem().toString()))
					{
						CommonUtil.showToastShort(VFeedback.this, R.string.feedbackTitleEmpty);
						return;
					}
					if (CommonUtil.isEmptyTrim(mContent.getText().toString()))
					{
						CommonUtil.showToastShort(VFeedback.this, R.string.feedbackContentEmpty);
						return;
					}
					FeedbackBean feedbackBean = new FeedbackBean();
					feedbackBean.setTitle(mTitle.getSelectedItem().toString().trim());
					feedbackBean.setContent(mContent.getText().toString().trim());
					// The service receives the request flag with an empty value and the bean under
					// "paramFeedbackData"; the success dialog is shown as soon as the service is
					// started, without waiting for any reply.
					Intent it = new Intent("com.briderix.tingshubao.service.proc");
					it.putExtra("requestSendFeedback", "");
					it.putExtra("paramFeedbackData", feedbackBean);
					VFeedback.this.startService(it);
					showAlertDialog(android.R.drawable.ic_dialog_alert, R.string.notice, R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								VFeedback.this.finish();
							}
						}, R.string.sendFeedbackSuccess);
				} catch (Throwable e)
				{
					// Any error while validating or sending, such as a null selected item, shows a
					// generic error toast and keeps the form open.
					CommonUtil.showToastShort(VFeedback.this, R.string.onProcessErr);
				}
			}
		});
		
		showBackBtn(new View.OnClickListener()
		{
		        public void onClick(View v)
		        {
		        	onBackKeyDown();
		        }
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true consumes the back key, so the default finish does not bypass the discard
		// confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackKeyDown();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void onBackKeyDown()
	{
		// The form counts as empty only when both the title and the content are blank after
		// trimming; otherwise OK discards and closes, while Cancel keeps editing.
		if (CommonUtil.isEmptyTrim(mTitle.getSelectedItem().toString()) && CommonUtil.isEmptyTrim(mContent.getText().toString()))
		{
			finish();
		}
		else
		{
			showAlertDialog(android.R.drawable.ic_dialog_info, R.string.notice, R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						VFeedback.this.finish();
					}
				}, R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}, R.string.feedbackBackConfirm, new Object[0]);
		}
	}
	
	@Override
	public void release()
	{
		
	}

}
