/*
 * Plays the items of one audiobook through a bound player service and mirrors its playback events
 * on screen. onCreate looks up views, registers a phone-state receiver and starts binding the
 * service; onNewIntent delivers the book and its item list, and initPlayerStatus fills the screen
 * and can start playback. Play, previous, next and list selection all go through setMediaInfo,
 * which gives the binder either a downloaded file path or the item's audio URL, with this activity
 * as the status listener. The service's callbacks then drive the play icon, the seek bar and the
 * shared isStop flag. The download button opens a checklist of items not yet downloaded, where the
 * default ticks and the allowed count are capped by the session's "tingbao" balance when the ad
 * wall applies.
 */
package com.briderix.tingshubao.view;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.QuavatixApplication;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.biz.ifs.IUrlAudioPlayer;
import com.briderix.tingshubao.manager.DownloadBookManager;
import com.briderix.tingshubao.manager.FavoriteManager;
import com.briderix.tingshubao.service.TingShuBaoPlayerService;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.adapter.BookItemSelectAdapter;
import com.briderix.tingshubao.view.common.BaseActivity;
import com.briderix.tingshubao.view.common.BaseBroadcastReceiver;
import com.briderix.tingshubao.view.wheel.BookItemPickDialog;

import java.util.ArrayList;

import net.cyneza.wall.AdWall;

public class VMediaPlayer extends BaseActivity implements IUrlAudioPlayer.MediaPlayerStatusListener {
	/**
	 * True while nothing is loaded in the player. While it is true, the play button loads the
	 * current item instead of toggling. onPrepare and onPrepared clear it; onStoped, onError and
	 * list selection set it again.
	 */
	private boolean isStop = true;
	private ImageButton mShowListBtn = null;
	private ImageButton mAddFavoritesBtn = null;
	private ImageButton mDownloadBtn = null;
	private TextView mBookName = null;
	private TextView mBookItemName = null;
	private TextView mAuthor = null;
	private TextView mBroadcastor = null;
	private TextView mCacheStatus = null;
	private ImageView mBookImage = null;
	private ImageButton mPrevious = null;
	private ImageButton mPlayPause = null;
	private ImageButton mNext = null;
	private SeekBar mSeekBar = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * Stays null until onServiceConnected and is cleared on disconnect, so every playback action
	 * checks it first.
	 */
	private TingShuBaoPlayerService.PlayerBinder mPlayerBinder = null;
	private LinearLayout mAuthorContent = null;
	private LinearLayout mBroadcastorContent = null;
	
	private CfgBookBean mBookBean = null;
	/**
	 * Filled from the intent in initPlayerStatus; mCurrentBookItemIndex is a position in this
	 * list.
	 */
	private ArrayList<CfgBookItemBean> mBookItemList = null;
	/**
	 * mBookItemDisplayList and mSelectedDownloadFlgs are parallel to this list: index i of each
	 * refers to item i here.
	 */
	private ArrayList<CfgBookItemBean> mNotDownloadYetBookItemList = null;
	private String[] mBookItemDisplayList = null;
	private boolean[] mSelectedDownloadFlgs = null;
	/**
	 * Previous and next keep this within 0..size-1, and each item change is saved with
	 * savePlayerIndex.
	 */
	private int mCurrentBookItemIndex = 0;
	private ComingCallBroadastReceiver mComingCallBroadastReceiver = null;
	/**
	 * The list inside the open download dialog; the select-all checkbox reaches its adapter
	 * through this field.
	 */
	private ListView mItemList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_player);
		
		// init must run before initEvent, because initEvent attaches listeners to the views that
		// init looks up.
		init();
		
		initEvent();
	}
	
	private void init(){
		LogUtil.d(TAG, "init");
		mShowListBtn = (ImageButton)findViewById(R.id.showListBtn);
		// The list, favorites and download buttons stay hidden until initPlayerStatus has a book
		// for them to act on.
		mShowListBtn.setVisibility(View.GONE);
		
		mAddFavoritesBtn = (ImageButton)findViewById(R.id.addFavoritesBtn);
		mAddFavoritesBtn.setVisibility(View.GONE);
		
		mDownloadBtn = (ImageButton)findViewById(R.id.downloadBtn);
		mDownloadBtn.setVisibility(View.GONE);
		
		mBookName = (TextView)findViewById(R.id.title);
		
		mBookItemName = (TextView)findViewById(R.id.bookItemName);
		
		mAuthor = (TextView)findViewById(R.id.author);
		mBroadcastor = (TextView)findViewById(R.id.broadcastor);
		
		mCacheStatus = (TextView)findViewById(R.id.cacheStatus);
		
		mBookImage = (ImageView)findViewById(R.id.bookImage);
		
		mPrevious = (ImageButton)findViewById(R.id.previous);
		mPlayPause = (ImageButton)findViewById(R.id.playPause);
		mNext = (ImageButton)findViewById(R.id.next);
		
		mSeekBar = (SeekBar)findViewById(R.id.seekBar);
		
		mAuthorContent = (LinearLayout)findViewById(R.id.authorContent);
		mBroadcastorContent = (LinearLayout)findViewById(R.id.broadcastorContent);
		
		mComingCallBroadastReceiver = new ComingCallBroadastReceiver();
		IntentFilter itf = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Unregistered in release(), which then nulls the field so a second release skips it.
		registerReceiver(mComingCallBroadastReceiver, itf);
		
		// Also called on every onResume; it binds again only while no binder is held.
		initServiceConnection();
	}
	
	private void initEvent(){
		LogUtil.d(TAG, "initEvent");
		// One instance is shared by the play button, list selection, initPlayerStatus (through
		// performClick) and the call receiver.
		final View.OnClickListener playPauseOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(null != mPlayerBinder){
						// When stopped, load the current item and persist its index; otherwise ask
						// the service to toggle play/pause.
						if(isStop){
							setMediaInfo(mBookItemList.get(mCurrentBookItemIndex));
							
							CommonUtil.savePlayerIndex(mBookBean, mCurrentBookItemIndex);
							LogUtil.d(TAG, "Play default book index : " + mCurrentBookItemIndex);
						}else{
							mPlayerBinder.playPause();
						}
					}
				}catch(Throwable th){
					LogUtil.e(TAG, "Play pause exception.", th);
				}
			}
		};
		
		mShowListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try{
					if(CommonUtil.isEmpty(mBookItemList)){								
						CommonUtil.showToastShort(VMediaPlayer.this, R.string.bookItemListEmpty);
						return;
					}
					
					BookItemPickDialog dialog = new BookItemPickDialog(
							VMediaPlayer.this, mBookItemList);
					dialog.setOnBookItemSelectedListener(new BookItemPickDialog.OnBookItemSelectedListener() {
						@Override
						public void onSelected(int index, CfgBookItemBean bookItemBean) {
							try{
								// Choosing the item that is already current does nothing. Forcing
								// isStop to true makes the shared listener load the new item
								// instead of toggling the old one.
								if(mCurrentBookItemIndex != index){									
									mCurrentBookItemIndex = index;
	
									displayBookItemInfo(bookItemBean);
									
									isStop = true;
									playPauseOnClickListener.onClick(v);
								}
							}catch(Throwable th){
								LogUtil.e(TAG, "onSelected error.", th);
							}
						}					
					});
					dialog.showDialog();
					dialog.setCurrentBookItemIndex(mCurrentBookItemIndex);
				}catch(Throwable th){
					LogUtil.e(TAG, "Show book list error.", th);
				}
			}
		});
		
		mAddFavoritesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(CommonUtil.isEmpty(mBookItemList)){							
						CommonUtil.showToastShort(VMediaPlayer.this, R.string.bookItemListEmpty);
					}else{
						FavoriteManager.getInstance(VMediaPlayer.this).addFavorite(mBookBean);
						
						// Announces the change with the action "requestRefreshFavoriteData" to any
						// registered receiver.
						Intent it = new Intent("requestRefreshFavoriteData");
						sendBroadcast(it);
					}
				}catch(Throwable th){
					LogUtil.e(TAG, "Add favorite error.", th);
				}
			}
		});
		
		mDownloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CommonUtil.isEmpty(mBookItemList)){								
					CommonUtil.showToastShort(VMediaPlayer.this, R.string.bookItemListEmpty);
					return;
				}
				
				// The ad-wall condition: the wall is in use, not in free mode, and it still has
				// uninstalled apps. Under it, a missing "tingbao" value counts as 0, and a balance
				// of 0 or less opens the points dialog instead of the checklist.
				if(CommonUtil.isUseWall() && !CommonUtil.isFreeWall() && CommonUtil.hasUninstallAppsInAdwall()){
					int points = 0;
					Object obj = Session.get("tingbao");
					if(null != obj){
						points = (Integer)obj;
					}
					if(points <= 0){
						showGetPointDialog();
						return;
					}
				}
				
				// Only items the download manager reports as not yet downloaded are offered.
				mNotDownloadYetBookItemList = DownloadBookManager.getInstance(VMediaPlayer.this).getBookNotDownloadYetItemList(mBookBean, mBookItemList);
				if(CommonUtil.isEmpty(mNotDownloadYetBookItemList)){								
					CommonUtil.showToastLong(VMediaPlayer.this, R.string.noItems);
					return;
				}
				
				// Builds the names and default tick flags before the adapter is created, because
				// the adapter is given these arrays.
				filtrareBookItemDisplayArray(mNotDownloadYetBookItemList);
				final AlertDialog alertDialog = new AlertDialog.Builder(VMediaPlayer.this).create();
				alertDialog.show();
				// The title, checkbox, list and buttons below are looked up from this layout, so
				// those lookups must come after setContentView.
				alertDialog.setContentView(R.layout.select_alertdialog);
				TextView title = (TextView)alertDialog.findViewById(R.id.title);
				if(CommonUtil.isUseWall() && !CommonUtil.isFreeWall() && CommonUtil.hasUninstallAppsInAdwall()){	
					Object pointCount = Session.get("tingbao");
					Object pointName = Session.get("huoBiName");
					if(pointCount != null && pointName != null){						
						// The title is formatted with the balance and the "huoBiName" value; if
						// either is missing it falls back to download2.
						title.setText(getString(R.string.download, pointCount, pointName));
					}else{
						title.setText(R.string.download2);
					}
				}else{		
					title.setText(R.string.download2);
				}
				CheckBox checkboxAll = (CheckBox)alertDialog.findViewById(R.id.select);
				// Starts checked to match the default flags set by filtrareBookItemDisplayArray.
				checkboxAll.setChecked(true);
				checkboxAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox)v;
						// Ticking reapplies the point-capped defaults rather than ticking every
						// item; unticking clears all flags. The adapter is then refreshed because
						// it reads the same flag array.
						if(checkBox.isChecked()){
							calculateBookItemSelectFlg();
						}else{
							cleanBookItemSelectFlg();
						}
						
						if(null != mItemList){
							BaseAdapter ba = (BaseAdapter)mItemList.getAdapter();
							ba.notifyDataSetChanged();
						}
					}
				});
				mItemList = (ListView) alertDialog.findViewById(R.id.itemList);
				mItemList.setAdapter(new BookItemSelectAdapter(VMediaPlayer.this
						, mBookItemDisplayList, mSelectedDownloadFlgs));
				Button okBtn = (Button)alertDialog.findViewById(R.id.left_button);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							ArrayList<CfgBookItemBean> downloadList = getSelectedDownloadBookItemList();
							if(CommonUtil.isEmpty(downloadList)){
								CommonUtil.showToastShort(VMediaPlayer.this, R.string.noSelectedItem);
								return;
							}
							
							if(!CommonUtil.isConnectInternet(VMediaPlayer.this)){
								showAlertDialog(android.R.drawable.ic_dialog_alert, R.string.noInternetTitle
										, R.string.ok, new DialogInterface.OnClickListener() {										
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}, R.string.noInternet);
								return;
							}
							
							// Blocks a selection larger than the balance. For example, 3 items
							// ticked with a balance of 2 opens the points dialog and downloads
							// nothing.
							if(CommonUtil.isUseWall() && !CommonUtil.isFreeWall() && CommonUtil.hasUninstallAppsInAdwall()){
								int points = 0;
								Object obj = Session.get("tingbao");
								if(null != obj){
									points = (Integer)obj;
								}
								if(downloadList.size() > points){
									showGetPointDialog();
									return;
								}
							}
							
							DownloadBookManager.getInstance(VMediaPlayer.this)
								.download(mBookBean, downloadList);
							
							// After the downloads start, one point per item is spent on the wall
							// and the cached balance drops by the same count, floored at 0. For
							// example, 5 - 3 stores 2, and 2 - 3 stores 0.
							if(CommonUtil.isUseWall() && !CommonUtil.isFreeWall() && CommonUtil.hasUninstallAppsInAdwall()){
								AdWall.spendPoints(downloadList.size(), null);
								int points = 0;
								Object obj = Session.get("tingbao");
								if(null != obj){
									points = (Integer)obj;
								}
								points = points - downloadList.size();
								if(points < 0){
									points = 0;
								}
								Session.put("tingbao", points);
							}
						}catch(Throwable th){
							LogUtil.e(TAG, "ok button onClick error.", th);
						}finally{
							// Runs on every path, including the early returns for an empty
							// selection, no connection or a low balance, so the dialog always
							// closes.
							alertDialog.dismiss();
						}
					}
				});
				Button cancelBtn = (Button)alertDialog.findViewById(R.id.right_button);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
			}
		});
		
		mPlayPause.setOnClickListener(playPauseOnClickListener);
		mPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(!CommonUtil.isEmpty(mBookItemList)){
						// At the first item the index is clamped back to 0 and only a toast is
						// shown. Otherwise the label updates even when no service is bound yet.
						mCurrentBookItemIndex = mCurrentBookItemIndex - 1;
						if(mCurrentBookItemIndex < 0){
							mCurrentBookItemIndex = 0;
							CommonUtil.showToastLong(VMediaPlayer.this, R.string.alreadyFirstBookItem);
							return;
						}
						
						displayBookItemInfo(mBookItemList.get(mCurrentBookItemIndex));
						
						if(null == mPlayerBinder){
							LogUtil.w(TAG, "mPlayerBinder is empty.");
							return;
						}
						
						// Stops the current source before setMediaInfo loads the new one.
						mPlayerBinder.stop();
						
						setMediaInfo(mBookItemList.get(mCurrentBookItemIndex));
						
						CommonUtil.savePlayerIndex(mBookBean, mCurrentBookItemIndex);
					}
				}catch(Throwable th){
					LogUtil.e(TAG, "Previous exception.", th);
				}
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(!CommonUtil.isEmpty(mBookItemList)){
						mCurrentBookItemIndex = mCurrentBookItemIndex + 1;
						// This mirrors previous: past the last item the index stays at size-1.
						// Because onCompletion clicks next, finishing the last item ends with this
						// toast.
						if(mCurrentBookItemIndex >= mBookItemList.size()){
							mCurrentBookItemIndex = mBookItemList.size() - 1;
							CommonUtil.showToastLong(VMediaPlayer.this, R.string.alreadyLastBookItem);
							return;
						}
						
						displayBookItemInfo(mBookItemList.get(mCurrentBookItemIndex));
						
						if(null == mPlayerBinder){
							LogUtil.w(TAG, "mPlayerBinder is empty.");
							return;
						}

						mPlayerBinder.stop();
						
						setMediaInfo(mBookItemList.get(mCurrentBookItemIndex));
						
						CommonUtil.savePlayerIndex(mBookBean, mCurrentBookItemIndex);
					}
				}catch(Throwable th){
					LogUtil.e(TAG, "Next exception.", th);
				}
			}
		});
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// With no service, the thumb snaps back to 0.
				if(null == mPlayerBinder){
					if(null != seekBar){
						seekBar.setProgress(0);
					}
				}else{
					int duration = 0;
					int currentProgress = 0;
					
					try{
						if(null != seekBar.getTag()){						
							// The tag holds the duration stored by onBufferingUpdate; onStoped
							// resets it to 0, which sends the thumb back to 0 here.
							duration = (Integer)seekBar.getTag();
						}
						
						if(0 == duration){
							seekBar.setProgress(0);							
						}else{
							// Maps the bar position to a media position. For example, progress 50
							// of max 100 with duration 200000 gives 100000; the secondary
							// (buffered) bar is mapped the same way.
							currentProgress = seekBar.getProgress() * duration / seekBar.getMax();
							LogUtil.d(TAG, "setOnSeekBarChangeListener currentProgress : " + currentProgress);
							int bufferedProgress = seekBar.getSecondaryProgress() * duration / seekBar.getMax();
							// Seeking is limited to the buffered part
							if(currentProgress < bufferedProgress){
								mPlayerBinder.seekTo(currentProgress);
							}else{
								// For example, a thumb at 80 with the buffer at 60 seeks to the
								// position for 60.
								mPlayerBinder.seekTo(bufferedProgress);
							}
						}						
					}catch(Throwable th){
						LogUtil.e(TAG, "onStopTrackingTouch exception.", th);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
	}
	
	/**
	 * The OK button opens the ad wall's offer list and cancel only closes the dialog. The message
	 * is formatted with the session's "huoBiName" value.
	 */
	private void showGetPointDialog(){
		showAlertDialog(android.R.drawable.ic_dialog_alert
				, R.string.getPointTitle
				, R.string.ok
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 开启应用推广墙界面   
						AdWall.showAppOffers(null);
					}
				}
				, R.string.cancel
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {										
					}
				}
				, R.string.getPointContent
				, new Object[]{Session.get("huoBiName")}
		);
	}
	
	private void setMediaInfo(CfgBookItemBean bookItemBean) {
		// If the item or the book is missing, it returns without touching the binder.
		if(null == bookItemBean || null == mBookBean){
			LogUtil.d(TAG, "setMediaInfo:param is empty.");
			return;
		}
		
		DBHandler handler = DBHandler.getInstance(QuavatixApplication.getAppContext());

		// A downloaded file found for this book and item is played in place of the remote URL.
		// Passing this activity as the listener routes the service's callbacks to onPrepare,
		// onPrepared and the others.
		String filePath = handler.getDownloadedAudioFilePath(mBookBean, bookItemBean);
		if(CommonUtil.isEmpty(filePath)){			
			mPlayerBinder.setMediaUrl(bookItemBean.getAudioUrl(), this);
		}else{
			mPlayerBinder.setMediaUrl(filePath, this);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);		
		
		LogUtil.d(TAG, "onNewIntent");
		
		try{
			// Dismisses any open progress dialog before anything else.
			dismissProgressDialog();
			
			Intent requestIntent = intent;
			if(null == requestIntent){
				LogUtil.w(TAG, "Request player intent is empty");
				return;
			}
			
			CfgBookBean bookBean = (CfgBookBean) requestIntent.getSerializableExtra("paramBookBean");
			if(null == bookBean){
				LogUtil.w(TAG, "CfgBookBean in intent is emtpy.");
				return;
			}
			
			// The first book, or a different book, always reinitialises. For the same book, only a
			// different index does: with the current index at 3, an extra of 5 reinitialises and
			// plays item 5.
			if(null == mBookBean || !mBookBean.getBookId().equals(bookBean.getBookId())){
				mBookBean = bookBean;				
			}else{
				// With no index extra, the current index is compared, so reopening the same book
				// keeps it playing.
				int newItemIndex = requestIntent.getIntExtra("paramPlayIndex", mCurrentBookItemIndex);
				if(mCurrentBookItemIndex == newItemIndex){					
					LogUtil.d(TAG, "New book is played, need not stop to play new book.");
					return;
				}
			}
			
			initPlayerStatus(intent);
			
			// Sent with the action "requestMediaPlayerOpened" only after the screen has been
			// reinitialised.
			Intent mediaPlayerOpenedIntent = new Intent("requestMediaPlayerOpened");
			sendBroadcast(mediaPlayerOpenedIntent);
		}catch(Throwable th){
			LogUtil.e(TAG, "onNewIntent exception.", th);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initPlayerStatus(Intent intent){
		if(null != mPlayerBinder){
			mPlayerBinder.stop();
		}
		mShowListBtn.setVisibility(View.VISIBLE);
		mDownloadBtn.setVisibility(View.VISIBLE);
		mAddFavoritesBtn.setVisibility(View.VISIBLE);
		
		if(intent.hasExtra("paramPlayIndex")){			
			mCurrentBookItemIndex = intent.getIntExtra("paramPlayIndex", 0);
		}else{
			mCurrentBookItemIndex = CommonUtil.getPlayerLastIndex(mBookBean);
		}
		
		displayBookInfo(mBookBean);
		
		mBookItemList = (ArrayList<CfgBookItemBean>)intent.getSerializableExtra("paramBookItemList");
		displayBookItemInfo(mBookItemList.get(mCurrentBookItemIndex));
		
		if(intent.hasExtra("paramPlayIndex")){
			boolean handled = mPlayPause.performClick();
			LogUtil.d(TAG, "mPlayPause performClick : " + handled);
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		initServiceConnection();
	}

	/**
	 * Synchronized, and the connection object is created once and reused. startService comes
	 * before the bind so the service is also started, not only bound. Binding uses the application
	 * context, the same context release() unbinds from.
	 */
	private synchronized void initServiceConnection() {
		try{
			if(null == mServiceConn){
				mServiceConn = new ServiceConnection() {
					
					@Override
					public void onServiceDisconnected(ComponentName name) {
						// With the binder cleared, the next onResume binds again.
						mPlayerBinder = null;
						LogUtil.d(TAG, "onServiceDisconnected");
					}
					
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						LogUtil.d(TAG, "onServiceConnected");
						mPlayerBinder = (TingShuBaoPlayerService.PlayerBinder)service;
						doOnServiceConnected(mPlayerBinder);
					}
				};
			}
			
			if(null == mPlayerBinder){
				Intent it = new Intent("com.briderix.tingshubao.service.play");
				startService(it);
				getApplicationContext().bindService(it, mServiceConn, Context.BIND_AUTO_CREATE);
			}
		}catch(Throwable th){
			LogUtil.e(TAG, "onResume exception.", th);
		}
	}	
	
	/**
	 * Only logs when the binder is null; it does no other work yet.
	 */
	private void doOnServiceConnected(TingShuBaoPlayerService.PlayerBinder playerBinder) {
		if(null == playerBinder){
			LogUtil.w(TAG, "PlayerBinder is empty.");
			return;
		}
	}
	
	/**
	 * The author and speaker rows are hidden and their text is cleared when the value is empty, so
	 * no stale text from a previous book remains.
	 */
	private void displayBookInfo(CfgBookBean bookBean){
		if(null == bookBean){
			LogUtil.w(TAG, "Book bean is empty.");
			return;
		}
		
		mBookName.setText(bookBean.getBookName());
		
		if(!CommonUtil.isEmpty(bookBean.getAuthor())){							
			mAuthor.setText(bookBean.getAuthor());
			mAuthorContent.setVisibility(View.VISIBLE);
		}else{
			mAuthor.setText("");
			mAuthorContent.setVisibility(View.GONE);
		}
		
		if(!CommonUtil.isEmpty(bookBean.getSpeaker())){							
			mBroadcastor.setText(bookBean.getSpeaker());
			mBroadcastorContent.setVisibility(View.VISIBLE);
		}else{
			mBroadcastor.setText("");
			mBroadcastorContent.setVisibility(View.GONE);
		}		
	}
	
	private void displayBookItemInfo(CfgBookItemBean bookItemBean){
		if(null != bookItemBean){			
			mBookItemName.setText(bookItemBean.getDisplayName());
		}
	}
	
	/**
	 * Fills the names and default flags for the checklist. Only the first "points" items are
	 * ticked: 5 items with a balance of 2 tick items 0 and 1. Without the ad-wall condition,
	 * points equals size, so every item is ticked.
	 */
	private void filtrareBookItemDisplayArray(ArrayList<CfgBookItemBean> bookItemList){
		if(CommonUtil.isEmpty(bookItemList)){
			mBookItemDisplayList = null;
		}else{
			mBookItemDisplayList = new String[bookItemList.size()];
			mSelectedDownloadFlgs = new boolean[bookItemList.size()];
			int size = bookItemList.size();
			CfgBookItemBean bookItemBean = null;
			int points = 0;
			if(CommonUtil.isUseWall() && !CommonUtil.isFreeWall() && CommonUtil.hasUninstallAppsInAdwall()){
				Object obj = Session.get("tingbao");
				if(null != obj){					
					points = (Integer)obj;
				}
			}else{
				points = size;
			}
			for (int i = 0; i < size; i++) {
				bookItemBean = bookItemList.get(i);						
				mBookItemDisplayList[i] = bookItemBean.getDisplayName();
				if(i < points){
					mSelectedDownloadFlgs[i] = true;
				}else{
					mSelectedDownloadFlgs[i] = false;
				}
			}
		}
	}
	
	/**
	 * Clears every flag; the count comes from the display array, which has the same length.
	 */
	private void cleanBookItemSelectFlg(){
		if(!CommonUtil.isEmpty(mBookItemDisplayList)){							
			int size = mBookItemDisplayList.length;
			for (int i = 0; i < size; i++) {
				mSelectedDownloadFlgs[i] = false;
			}
		}
	}
	
	/**
	 * Applies the same point-capped rule as filtrareBookItemDisplayArray, so re-ticking "select
	 * all" never goes over the balance.
	 */
	private void calculateBookItemSelectFlg(){
		if(!CommonUtil.isEmpty(mBookItemDisplayList)){							
			int size = mBookItemDisplayList.length;
			int points = 0;
			if(CommonUtil.isUseWall() && !CommonUtil.isFreeWall() && CommonUtil.hasUninstallAppsInAdwall()){
				Object obj = Session.get("tingbao");
				if(null != obj){					
					points = (Integer)obj;
				}
			}else{
				points = size;
			}
			for (int i = 0; i < size; i++) {
				if(i < points){					
					mSelectedDownloadFlgs[i] = true;
				}else{
					mSelectedDownloadFlgs[i] = false;
				}
			}
		}
	}
	
	/**
	 * Returns null when there are no flags. Flag i selects the item at position i of the
	 * not-yet-downloaded list; flags past that list's size are logged and skipped.
	 */
	private ArrayList<CfgBookItemBean> getSelectedDownloadBookItemList(){
		ArrayList<CfgBookItemBean> downloadList = null;
		if(!CommonUtil.isEmpty(mSelectedDownloadFlgs)){				
			downloadList = new ArrayList<CfgBookItemBean>();
			
			int flgSize = mSelectedDownloadFlgs.length;
			int itemSize;
			if(CommonUtil.isEmpty(mNotDownloadYetBookItemList)){
				itemSize = 0;
			}else{				
				itemSize = mNotDownloadYetBookItemList.size();
			}
			for (int i = 0; i < flgSize; i++) {
				if(mSelectedDownloadFlgs[i]){
					if(i < itemSize){						
						downloadList.add(mNotDownloadYetBookItemList.get(i));
					}else{
						LogUtil.w(TAG, "Download flgs size > mNotDownloadYetBookItemList size. flgs size:" + i);
					}
				}
			}
		}
		
		return downloadList;
	}
	
	@Override
	public void onPlay() {
		LogUtil.d(TAG, "onPlay");
		if(null != mPlayPause){
			mPlayPause.setImageResource(R.drawable.ic_book_pause_btn);
		}
	}
	
	@Override
	public void onPaused() {
		LogUtil.d(TAG, "onPaused");
		if(null != mPlayPause){
			mPlayPause.setImageResource(R.drawable.ic_book_play_btn);
		}
	}
	
	@Override
	public void onStoped() {
		LogUtil.d(TAG, "onStoped");
		isStop = true;
		if(null != mPlayPause){
			mPlayPause.setImageResource(R.drawable.ic_book_play_btn);
		}
		if(null != mSeekBar){
			mSeekBar.setProgress(0);
			mSeekBar.setSecondaryProgress(0);
			mSeekBar.setTag(0);
		}
		if(null != mCacheStatus){			
			mCacheStatus.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onBufferingUpdate(int currentPosition, int bufferedPercent, int duration) {
		if(duration <= 0){
			LogUtil.w(TAG, "Duration <= 0.");
			return;
		}
		if(null != mSeekBar){
			// Scales the position to the bar, for example max 100, position 30000 and duration
			// 120000 give 25. The buffered percent is used directly as the secondary progress, and
			// the duration is kept in the tag for the seek calculation.
			int currentPercent = mSeekBar.getMax() * currentPosition / duration;
			int secondary = bufferedPercent;
			mSeekBar.setProgress(currentPercent);
			mSeekBar.setSecondaryProgress(secondary);
			mSeekBar.setTag(duration);
			LogUtil.d(TAG, "currentPercent : " + currentPercent + "%, bufferedPercent : " + bufferedPercent + "%, duration : " + duration + ", secondary : " + secondary);
		}
	}

	@Override
	public void onPrepare() {
		try{
			LogUtil.d(TAG, "onPrepare");
			isStop = false;	
			mPlayPause.setImageResource(R.drawable.ic_book_pause_btn);
			mCacheStatus.setVisibility(View.VISIBLE);
		}catch(Throwable th){
			LogUtil.e(TAG, "onPrepare exception.", th);
		}
	}

	@Override
	public void onPrepared() {
		try{
			LogUtil.d(TAG, "onPrepared");
			isStop = false;	
			mCacheStatus.setVisibility(View.INVISIBLE);
		}catch(Throwable th){
			LogUtil.e(TAG, "onPrepared exception.", th);
		}
	}

	@Override
	public void onCompletion() {
		LogUtil.d(TAG, "onCompletion start.");
		
		if(null != mPlayPause){
			mPlayPause.setImageResource(R.drawable.ic_book_play_btn);
		}
		if(null != mSeekBar){
			mSeekBar.setProgress(0);
		}
		
		if(null != mNext){
			mNext.performClick();
		}
		
		LogUtil.d(TAG, "onCompletion end.");
	}

	@Override
	public void onSeekComplete(int position) {
		if(null != mSeekBar){
			int duration = (Integer)mSeekBar.getTag(); 
			if(duration > 0){				
				mSeekBar.setProgress(mSeekBar.getMax() * position / duration);
			}
		}
	}

	@Override
	public void onError() {
		LogUtil.d(TAG, "onError");
		isStop = true;
		CommonUtil.showToastShort(this, R.string.playBookErr);
	}	

	@Override
	public void release() {
		try{
			LogUtil.d(TAG, "do release");
			
			if(null != mPlayerBinder){
				mPlayerBinder.stop();
			}
			
			if(null != mServiceConn){
				getApplicationContext().unbindService(mServiceConn);
				mServiceConn = null;
			}
			
			if(null != mComingCallBroadastReceiver){				
				unregisterReceiver(mComingCallBroadastReceiver);
				mComingCallBroadastReceiver = null;
			}
		}catch(Throwable th){
			LogUtil.e(TAG, "onDestroy exception.", th);
		}
	}	
	
	/**
	 * On ringing or off-hook while playing, it pauses through the play button and remembers that
	 * it did so. On idle it resumes only if it had paused. needResume is cleared only after a
	 * resume click, so it stays set if at idle the binder is missing or playback is already
	 * running.
	 */
	private class ComingCallBroadastReceiver extends BaseBroadcastReceiver{
		boolean needResume = false;
		
		private ComingCallBroadastReceiver(){
			super.setCheckToken(false);
		}
		@Override
		public void onReceived(Context context, Intent intent) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_IDLE:
				if(needResume){
					if(null != mPlayerBinder && !mPlayerBinder.isPlaying()){
						mPlayPause.performClick();
						needResume = false;
					}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				if(null != mPlayerBinder && mPlayerBinder.isPlaying()){
					mPlayPause.performClick();
					needResume = true;
				}
				break;
			default:
				break;
			}
		}
	}
}
