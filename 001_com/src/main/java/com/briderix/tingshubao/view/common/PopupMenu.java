/*
 * Full-width popup grid of icon-and-label cells, built once in the constructor. Items sit in one
 * row when they fit numsOfLine, and otherwise fill balanced rows. Every cell is kept in cells so
 * setOnItemClick and selectItemColor can reach it. A count of menu-key releases closes the popup
 * on the second one, and each dismiss path resets the count.
 */
package com.briderix.tingshubao.view.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupMenu extends PopupWindow {
	private Context context;
	private String[] texts;
	/**
	 * Must hold at least as many entries as texts, because itemFactory reads imgs at each text
	 * index.
	 */
	private int imgs[];
	private int fontSize;
	private int fontColor;
	private int selector;
	private int backGroundColor;
	// 菜单键连续按下的次数，按下两次时关闭菜单
	private int menuKeyCount;

	/**
	 * Indexed like texts and filled by itemFactory as each cell is built.
	 */
	private LinearLayout[] cells;

	/**
	 * 构造函数
	 * 
	 * @param texts
	 * @param imgs
	 * @param fontSize
	 * @param fontColor
	 * @param backGroundColor
	 * @param numsOfLine
	 * @param animationStyle
	 */
	public PopupMenu(Context context, String[] texts, int[] imgs, int fontSize,
			int fontColor, int backGroundColor, int selector, int numsOfLine,
			int animationStyle) {
		super(context);
		this.context = context;
		this.texts = texts;
		this.imgs = imgs;
		this.fontSize = fontSize;
		this.fontColor = fontColor;
		this.selector = selector;
		this.backGroundColor = backGroundColor;

		// texts sets the item count; a null array throws here.
		int len = texts.length;
		cells = new LinearLayout[len];
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
			mainLayout
					.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
		mainLayout.setBackgroundColor(backGroundColor);

		// All items fit on one line, for example 4 items with 4 per line.
		if (len <= numsOfLine) {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			for (int i = 0; i < len; i++) {
				LinearLayout ll1 = itemFactory(i);
				ll.addView(ll1);
			}
			mainLayout.addView(ll);
		} else {
			// 7 items with 3 per line give ceil(7/3) = 3 rows.
			int rowCount = (int) Math.ceil((double) len / (double) numsOfLine);
			int itemsPerRow = 0;
			int index = 0;
			// Even split: 6 items with 4 per line give 2 rows of 3, not rows of 4 and 2.
			if ((len % rowCount) == 0) {
				itemsPerRow = len / rowCount;
				for (int i = 0; i < rowCount; i++) {
					LinearLayout ll = new LinearLayout(context);
					ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.setLayoutParams(
								new android.widget.LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
					ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
					for (int j = 0; j < itemsPerRow; j++) {
						LinearLayout ll1 = itemFactory(index);
						index++;
						ll.addView(ll1);
					}
					mainLayout.addView(ll);
				}
			} else {
				// The first extra rows get one more item each. For 7 items in 3 rows, extra = 1
				// and itemsPerRow = 2, so the rows hold 3, 2 and 2.
				int extra = len % rowCount;
				itemsPerRow = len / rowCount;
				for (int i = 0; i < rowCount; i++) {
					LinearLayout ll = new LinearLayout(context);
					ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.setLayoutParams(
								new android.widget.LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
					if (i < extra) {
						for (int j = 0; j < itemsPerRow + 1; j++) {
							LinearLayout ll1 = itemFactory(index);
							ll.addView(ll1);
							index++;
						}
					} else {
						for (int j = 0; j < itemsPerRow ; j++) {

							LinearLayout ll1 = itemFactory(index);
							ll.addView(ll1);
							index++;
						}
					}
					mainLayout.addView(ll);
				}

			}

		}
		
		// Making both the content and the popup focusable lets the key listener receive the menu
		// key while the popup is open.
		mainLayout.setFocusableInTouchMode(true);
			this.setFocusable(true);
			this.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
			this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			this.setAnimationStyle(animationStyle);
		mainLayout.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Counts only key-up events, so one press counts once.
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& event.getAction() == KeyEvent.ACTION_UP) {
					menuKeyCount++;
					Log.d("onKey", "KEYCODE_MENU" + menuKeyCount);
					// On the second counted release the popup closes, and dismiss() resets the
					// count to 0.
					if (menuKeyCount == 2) {
						dismiss();
					}
				}

				// If the popup is already closed, the count starts over.
				if (!isShowing()) {
					menuKeyCount = 0;
				}

				// Returning false leaves the key event unconsumed.
				return false;
			}
		});
		
		 // Also resets the count whenever the window reports a dismissal.
		 this.setOnDismissListener(new OnDismissListener() {
		  
		  @Override
		  public void onDismiss() {
			  menuKeyCount = 0;
			  Log.d("onDismiss", "onDismiss" + menuKeyCount);
		  }
		 });

		this.setContentView(mainLayout);
	}
	
	 @Override
	 public void dismiss() {
		 // Reset before the window closes, so the next opening starts from zero.
		 menuKeyCount = 0;
		 Log.d("dismiss", "dismiss" + menuKeyCount);
		 super.dismiss();
	 }
	 
	 @Override
	 public void showAtLocation(View parent, int gravity, int x, int y) { super.showAtLocation(parent, gravity, x, y); }
	

	// 每一项
	private LinearLayout itemFactory(int imgAndTvId) {
		MyLinearLayout ll = new MyLinearLayout(context);
		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(0.2f);
		ll.setPaint(paint);
		
		ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		
		// The tag holds the item index, so one shared click listener can tell which cell was
		// tapped.
		ll.setTag(imgAndTvId);
		// Giving the cell a background also makes the LinearLayout draw itself, so
		// MyLinearLayout.onDraw outlines it.
		ll.setBackgroundResource(selector);
		ll.setFocusable(true);
		ll.setClickable(true);
		
		
		ImageView img = new ImageView(context);
		img.setImageResource(imgs[imgAndTvId]);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ll.addView(img);

		TextView tv = new TextView(context);
		tv.setText(texts[imgAndTvId]);
		tv.setTextSize(fontSize);
		tv.setTextColor(fontColor);
		tv.setGravity(Gravity.CENTER);
		ll.addView(tv);
		
		cells[imgAndTvId] = ll;

		return ll;
	}

	// 给项添加事件监听
	public void setOnItemClick(View.OnClickListener listener) {
		// One listener serves every cell. Call this after construction, once cells is filled.
		for (int i = 0, len = cells.length; i < len; i++) {
			cells[i].setOnClickListener(listener);
		}

	}

	// 可以让点击的项改变颜色
	public void selectItemColor(int id) {
		// The chosen index gets the flat background color and every other cell gets the selector
		// back. An index out of range restores all of them.
		for(int i=0, len=cells.length; i<len; i++) {
			if(i == id) {
				cells[i].setBackgroundColor(backGroundColor);
			}else {
				cells[i].setBackgroundResource(selector);
			}
		}
	}
	

	/**
	 * Cell layout that outlines itself with the paint from setPaint. Drawing before setPaint would
	 * fail because paint is still null.
	 */
	private class MyLinearLayout extends LinearLayout {
		
		private Paint paint;

		public MyLinearLayout(Context context) {
			super(context);
		}
		
		public void setPaint(Paint paint)
		{
			this.paint = paint;
		}
		
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			
			
			paint.setStyle(Paint.Style.STROKE);
			// The right and bottom edges sit at size minus 1 so the outline stays inside the view.
			RectF rect = new RectF(0,0,getWidth()-1,getHeight() -1);
			
			canvas.drawRect(rect, paint);
		}
	}

}
