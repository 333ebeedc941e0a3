/*
 * Downloads an APK from the URL passed in the launching intent's "rsltApkNeedUpdate" extra to
 * download/etemp.apk on external storage. When the saved file's length matches the length the
 * server reported, or no length was reported, it hands the file to the system installer and
 * closes. onCreate checks storage, shows a horizontal progress dialog, creates the handler and
 * starts a DownloadApk task. The worker thread opens the stream through getApkStream, which stores
 * the content length in fileSize, then reports back through numbered handler messages and
 * per-chunk progress updates. Cancelling the progress dialog sets isFinished, which stops the copy
 * loop and makes the handler ignore later messages.
 */
package com.briderix.tingshubao.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.view.common.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VAutoUpdate extends BaseActivity
	implements DialogInterface.OnCancelListener
{
	/**
	 * Read from the intent in onCreate; getApkStream refuses it unless its path contains ".apk".
	 */
	private URL apkUrl;
	/**
	 * Set on the worker thread just before the file is created; installAPK reads it, so it is only
	 * valid once a download has reached that point.
	 */
	private String downloadApkPath;
	private static final String UPDATE_ERROR = "error";
	/**
	 * Content length from the last connection, written on the worker thread and read by the
	 * handler for the progress maximum; it is -1 when the server sends no length, and -1 also
	 * passes the free-space check.
	 */
	private long fileSize = 0;
	private static final String KEY_PROCESS_SUCCESS = "success";
	/**
	 * Handler codes: 1 is a failed download with a retry offer, 2 a failure to get update info, 3
	 * sets the progress maximum and 4 reports too little free space.
	 */
	private static final int PROC_NO_1 = 1;
	private static final int PROC_NO_2 = 2;
	private static final int PROC_NO_3 = 3;
	private static final int PROC_NO_4 = 4;
	private Handler handler;
	private static final String APK = ".apk";
	/**
	 * Set only by onCancel; once true, the copy loop breaks and handleMessage drops every message,
	 * so no dialog appears while the activity is closing.
	 */
	private boolean isFinished = false;
	private static final String URI_TEMP = "download/etemp.apk";
	private static final String INSTALL_APK_TYPE = "application/vnd.android.package-archive";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			
	    	// Without mounted external storage there is nowhere to save the APK, so the user is
	    	// told and the activity closes on OK.
	    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
	    		showAlertDialog(android.R.drawable.ic_dialog_info, R.string.updateFailed, R.string.ok,
					new DialogInterface.OnClickListener()
	    			{
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								finish();
							}
							catch (Throwable tr)
							{
								Log.e(TAG + "onClick", "Ok button on click exception.", tr);
							}
						}
	    			}, R.string.noSdcard);
			}
			else
			{
				Intent it = this.getIntent();
					
				// new URL throws on a missing or malformed extra; the outer catch only logs it, so
				// no download starts.
				apkUrl = new URL(it.getStringExtra("rsltApkNeedUpdate"));
				
				// The maximum starts at 0 because the size is unknown until the connection opens,
				// and PROC_NO_3 raises it later; passing this as the cancel listener routes a
				// dialog cancel to onCancel.
				showProgressDialog(R.string.updating, false, ProgressDialog.STYLE_HORIZONTAL, (int) fileSize, VAutoUpdate.this);

				// The handler must exist before the download task can post to it
				init();

				DownloadApk downLoadApk = new DownloadApk();
				downLoadApk.execute();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG + "onCreate", "On create exception", e);
		}
	}
	
	private void init()
	{
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				if (!isFinished)
				{
					try
					{
						super.handleMessage(msg);
						switch (msg.what)
						{
							case PROC_NO_1:
								dismissProgressDialog();

								DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										// Resetting the size makes the retry start with a zero
										// maximum until the new connection reports its length.
										fileSize = 0;
										showProgressDialog(R.string.updating, false, ProgressDialog.STYLE_HORIZONTAL, (int) fileSize);
										DownloadApk downLoadApk2 = new DownloadApk();
										downLoadApk2.execute();
									}
								};
								
								DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										finish();
									}
								};
								// OK restarts the whole download into a fresh temp file; Cancel
								// closes the activity.
								showAlertDialog(android.R.drawable.ic_dialog_alert, R.string.updateFailed, R.string.ok, positiveListener, R.string.cancel, negativeListener, R.string.updateApp, new Object[0]);
								break;
							case PROC_NO_2:
								dismissProgressDialog();
								showAlertDialog(android.R.drawable.ic_dialog_info, R.string.updateFailed, R.string.ok, new DialogInterface.OnClickListener()
					    			{
										public void onClick(DialogInterface dialog, int which)
										{
											try
											{
												finish();
											}
											catch (Throwable tr)
											{
												Log.e(TAG + "onClick", "confirmBtn button on click exception.", tr);
											}
										}
					    			}, R.string.updateInfoGetErr);
								break;
							case PROC_NO_3:
								// Sent after the stream is open, so fileSize already holds the
								// content length, and it is queued before any progress increment.
								updateProgressMax((int)fileSize);
								break;
								
			    			case PROC_NO_4:
								dismissProgressDialog();
								showAlertDialog(android.R.drawable.ic_dialog_info, R.string.updateFailed, R.string.ok, new DialogInterface.OnClickListener()
					    			{
										public void onClick(DialogInterface dialog, int which)
										{
											try
											{
												finish();
											}
											catch (Throwable tr)
											{
												Log.e(TAG + "onClick", "confirmBtn button on click exception.", tr);
											}
										}
					    			}, R.string.sdCardNoFreeSize);
								break;
						}
					}
					catch (Throwable th)
					{
						CommonUtil.showToastLong(VAutoUpdate.this, R.string.updateFailed);
						Log.e(TAG + "handleMessage", "handleMessage exception.", th);
					}
				}
			}
		};
	}

	/**
	 * Opens the saved file with the package-archive MIME type so the system installer handles it;
	 * downloadApkPath must already be set.
	 */
	private void installAPK()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(downloadApkPath)), INSTALL_APK_TYPE);
		startActivity(intent);
	}

	@Override
	public void release()
	{
		
	}
	
	private class DownloadApk extends AsyncTask<Void, Integer, String> 
	{
		@Override
		protected String doInBackground(Void... unused)
		{
			InputStream in = null;
			FileOutputStream outStream = null;
			String rsltStr = null;
			// One message is used for whichever single outcome is sent before returning; the catch
			// builds a new one because this one may already be queued as PROC_NO_3.
			Message msg = new Message();
			try
			{
				in = getApkStream(apkUrl);
				if (in == null)
				{
					dismissProgressDialog();
					msg.what = PROC_NO_1;
					handler.sendMessage(msg);
					return rsltStr;
				}
				// Checked before the file is touched. Example: a 5,000,000-byte APK with 3,000,000
				// bytes free gets PROC_NO_4 and the result "error", which onPostExecute ignores.
				if (fileSize > CommonUtil.getSdcardFreeSize())
				{
					rsltStr = UPDATE_ERROR;
					msg.what = PROC_NO_4;
					handler.sendMessage(msg);
					return rsltStr;
				}

				msg.what = PROC_NO_3;
				handler.sendMessage(msg);

				File sdCardDir = Environment.getExternalStorageDirectory();
				File tempFile = new File(sdCardDir, URI_TEMP);
				// A leftover file from an earlier run is deleted, and the download directory is
				// created if missing, before the empty file is made.
				if (tempFile.exists())
				{
					tempFile.delete();
					Log.d(TAG + "onCreate", "Temp file exists, delete it.");
				}
				if (!tempFile.getParentFile().exists())
				{
					tempFile.getParentFile().mkdirs();
				}
				downloadApkPath = tempFile.getAbsolutePath();
				tempFile.createNewFile();

				outStream = new FileOutputStream(tempFile);
				int len = 0;
				byte[] buffer = new byte[Constants.CACHE_SIZE];
				// Each chunk of up to Constants.CACHE_SIZE bytes is reported by its length, so the
				// bar grows by bytes received; the 100 ms pause per chunk means 50 chunks take at
				// least 5 seconds.
				while ((len = in.read(buffer)) != -1)
				{
					// A dialog cancel stops the copy here; the result is still marked success, and
					// onPostExecute then compares the short file with fileSize.
					if (isFinished)
					{
						break;
					}
					
					publishProgress(len);
					outStream.write(buffer, 0, len);
					Thread.sleep(100);
				}
				
				rsltStr = KEY_PROCESS_SUCCESS;
			}
			catch (Throwable th)
			{
				Log.e(TAG + "doInBackground", "DownLoad Apk from server exception.", th);
				// Any failure, including a read or write error mid-copy, ends in the retry dialog
				// and a null result.
				dismissProgressDialog();
				msg = new Message();
				msg.what = PROC_NO_1;
				handler.sendMessage(msg);
				return null;
			}
			finally
			{
				try
				{
					// Both streams are closed on every path, including the early returns above;
					// close errors are ignored.
					if (outStream != null)
					{
						outStream.close();
					}

					if (in != null)
					{
						in.close();
					}
				}
				catch (Exception ex)
				{
					// Ignored
				}
			}
			return rsltStr;
		}

		@Override
		protected void onPostExecute(String flg)
		{
			try
			{
				// Only a success result acts here; the failure paths have already posted their own
				// handler message.
				if (KEY_PROCESS_SUCCESS.equals(flg))
				{
					dismissProgressDialog();
					File sdCardDir = Environment.getExternalStorageDirectory();
					File tempFile = new File(sdCardDir, URI_TEMP);
					// A server that gives no length (-1) leaves the size unchecked.
					if (fileSize < 0 || tempFile.length() == fileSize)
					{
						installAPK();
						finish();
					}
					else
					{
						// A length mismatch, such as 1,200,000 bytes saved for a reported
						// 2,048,000, is treated like a failed download and offers a retry.
						Message msg = new Message();
						msg.what = PROC_NO_1;
						handler.sendMessage(msg);
					}
				}
			}
			catch (Throwable th)
			{
				dismissProgressDialog();
				Log.e(TAG + "onPostExecute", "DownLoad Apk from server exception.", th);
			}
		}
			
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			try
			{
				// values[0] is the byte count of one chunk, added to the current progress.
				updateProgressIncrement(values[0]);
			}
			catch (Throwable th)
			{
				dismissProgressDialog();
				Log.e(TAG + "onProgressUpdate", "DownLoad Apk from server exception.", th);
			}
		}
	}
	
	/**
	 * Returns null without connecting when the URL is missing, has an empty path, or has a path
	 * that does not contain ".apk" (for example, /files/app.apk passes and /files/app does not);
	 * connection errors are logged and also give null.
	 */
	private InputStream getApkStream(URL apkUrl)
	{
		InputStream in = null;
		if (apkUrl == null || CommonUtil.isEmpty(apkUrl.getPath())) 
		{
			return in;
		}
		if  (apkUrl.getPath().lastIndexOf(APK) == -1) 
		{
			return in;
		}
		try
		{
			HttpURLConnection con = (HttpURLConnection) apkUrl.openConnection();
			CommonUtil.initConnection(con);
			// Connect and read each wait at most 5 seconds; a read timeout during copying surfaces
			// as an exception in doInBackground.
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			in = con.getInputStream();
			// getContentLength returns -1 when the server sends no length, and fileSize keeps that
			// value.
			fileSize = con.getContentLength();
		}
		catch (Exception e)
		{
			Log.e(TAG + "checkConnect", "Check connect exception", e);
		}
		return in;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The flag is set first so the worker loop and the handler see that the activity is
		// closing.
		this.isFinished = true;
		dismissProgressDialog();
		finish();
	}
}
