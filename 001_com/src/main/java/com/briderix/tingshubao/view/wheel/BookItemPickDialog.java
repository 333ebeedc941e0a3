package com.briderix.tingshubao.view.wheel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.view.wheel.widget.OnWheelChangedListener;
import com.briderix.tingshubao.view.wheel.widget.WheelView;

import java.util.ArrayList;

/**
 * 选择书本项Dialog. <br>
 <pre>
 BookItemPickDialog bookItemPickDialog = new BookItemPickDialog(MainActivity.this,mBooklist); 
 bookItemPickDialog.setOnBookItemSelectedListener(new BookItemPickDialog.OnBookItemSelectedListener() {
            public void onSelected(int index, CfgBookItemBean item) {
            	setTitle("[" + item.getBookItemName() + "]");
            }
        });
        bookItemPickDialog.setCurrentBookItemIndex(10); 
 bookItemPickDialog.showDialog();
 </pre>
 * 
 * 
 */
public class BookItemPickDialog {
	/**
	 * Wraps a WheelView in an AlertDialog and reports the chosen book item.
	 */
	private Context mContext = null;	
	private WheelView mWheelView = null;
	private OnBookItemSelectedListener mOnSelectedListener = null;
	private ArrayList<CfgBookItemBean> mBookItemList = null;
	/**
	 * Tracks the wheel through the change listener; read when OK is pressed.
	 */
	private int mCurrentIndex = 0;
	
	/**
	 * BookItemPickDialog construction.
	 * @param ctx
	 * @param bookItemList
	 */
	public BookItemPickDialog(Context ctx, ArrayList<CfgBookItemBean> bookItemList ){		
		mContext = ctx;
		mBookItemList = bookItemList;
		mWheelView = new WheelView(mContext);
		// Keeps mCurrentIndex in step with every wheel change, including the one from
		// setCurrentBookItemIndex.
		mWheelView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mCurrentIndex = newValue;
			}
		});
	}
	
	/**
	 * BookItemPickDialog 选择的OnSelected侦听器.<br/>
	 * For example:
	 *  <p>
	 *  <pre>
	 *  BookItemPickDialog bookItemPickDialog = new BookItemPickDialog(MainActivity.this,mBooklist); 
	 *  bookItemPickDialog.setOnBookItemSelectedListener(new BookItemPickDialog.OnBookItemSelectedListener() {
	 *         public void onSelected(int index, CfgBookItemBean item) {
	 *         	setTitle("[" + item.getBookItemName() + "]");
	 *         }
	 *     });
	 *     bookItemPickDialog.setCurrentBookItemIndex(10); 
	 *  bookItemPickDialog.showDialog();
	 * </pre>
	 * </p>
	 */
	public interface OnBookItemSelectedListener{
		void onSelected(int index, CfgBookItemBean item);
	}
	
	public void setOnBookItemSelectedListener(OnBookItemSelectedListener l){
		mOnSelectedListener = l;
	}
	
	/**
	 * 显示Dialog
	 */
	public void showDialog(){
        LinearLayout linerLayout = new LinearLayout(mContext);
        linerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Adapter and cyclic mode are set each time the dialog is shown, so list changes made
		// before showing take effect.
		mWheelView.setCyclic(true);
		// The adapter throws if mBookItemList is null, so the list must be given before
		// showDialog.
		mWheelView.setAdapter(new BookItemWheelAdapter(mBookItemList));
		// The wheel is taken out of the container of an earlier showing before it is added again.
		if (mWheelView.getParent() != null) {
			((ViewGroup) mWheelView.getParent()).removeView(mWheelView);
		}
        linerLayout.addView(mWheelView,new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(linerLayout)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("请选择")                
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if(mOnSelectedListener != null && mCurrentIndex < mBookItemList.size()){
                    		// Uses the last wheel index; an empty list has nothing to select.
                    		mOnSelectedListener.onSelected(mCurrentIndex, mBookItemList.get(mCurrentIndex));
                    	}
                    }
                })
                
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        // A new dialog and container are built on each call, but the same WheelView is reused.
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * 设置当前的章节Index
	 * @param index
	 */
	public  void setCurrentBookItemIndex(int index){
		// Can be called before showDialog; the listener then updates mCurrentIndex.
		mWheelView.setCurrentItem(index);
	}
}
