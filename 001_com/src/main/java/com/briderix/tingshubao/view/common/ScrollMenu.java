/*
 * Shows a popup window styled as a bottom menu whose items sit in a row that scrolls sideways. The
 * window's content is a vertical stack: a top image strip, a horizontal scroll view, and a bottom
 * image strip. Inside the scroll view is a background band holding a spacer, the centred item row
 * and another spacer. The constructor builds this layout once, and addItem appends views to the
 * row. showPopUpWindow swaps the strips' images and heights by the sign of y, resets the scroll
 * and anchors the window below or above the given view.
 */
package com.briderix.tingshubao.view.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.utils.CommonUtil;

/**
 * 仿手机QQ带水平滚动条的底部底部弹出控件。如需使用的话，定制修改<br>
 * 例子：
 * 
 * <pre>
 * ScrollMenu sm = new ScrollMenu(this);
 * sm.addItem(tv_1);
 * sm.addItem(tv_2);
 * sm.showPopUpWindow(findViewById(R.id.show_scrollmenu), 0);
 * </pre>
 * 
 * @see addItem
 * @see showPopUpWindow
 * 
 * 
 */
public class ScrollMenu extends PopupWindow {

	/**
	 * Outer vertical container used as the popup's content view; it stacks upImageView, hs and
	 * downImageView in that order.
	 */
	private LinearLayout linearLayout;
	/**
	 * Row that addItem fills with items and dividers; it is the only part that gets the slide-in
	 * animation.
	 */
	private LinearLayout linearLayoutContext;
	private HorizontalScrollView hs;
	private Context context;
	private DisplayMetrics displayMetrics;
	/**
	 * Band scrolled by hs; it holds a top spacer, the item row and a right spacer that keeps the
	 * line aligned.
	 */
	private LinearLayout midLinearLayout;

	private ImageView upImageView;

	private ImageView downImageView;

	public ScrollMenu(Context c) {
		super(c);
		context = c;
		displayMetrics = context.getResources().getDisplayMetrics();
		linearLayout = new LinearLayout(context);
		linearLayoutContext = new LinearLayout(context);
		midLinearLayout = new LinearLayout(context);
		hs = new HorizontalScrollView(context);

		// A non-null background drawable lets the window be dismissed by outside touches and the
		// back key on platforms where PopupWindow needs one.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setTouchable(true);
		this.setFocusable(true);
		this.setAnimationStyle(0);
		this.setContentView(linearLayout);
		this.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// Must run after the views above are created, because setLayout configures and nests them.
		setLayout();
	}

	private void setLayout() {
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		 
		 // These strip images and heights only apply until the first show, since both branches of
		 // showPopUpWindow reset them.
		 upImageView = new ImageView(context);
		 upImageView.setBackgroundResource(R.drawable.n_fmenu_top);
		 upImageView.setLayoutParams(//
				 new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(7,displayMetrics)));
		 
		 View upView = new View(context);
		 upView.setLayoutParams(//
				 new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(3,displayMetrics)));
		 
		 View rightView = new View(context);
		 rightView.setLayoutParams(//
				 new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(3,displayMetrics)));
		 
		 downImageView = new ImageView(context);
		 downImageView.setBackgroundResource(R.drawable.n_fmenu_bottom);
		 downImageView.setLayoutParams(//
				 new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(12.5f,displayMetrics)));
		 
		midLinearLayout.setLayoutParams(//
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(56,displayMetrics)));
		midLinearLayout.setBackgroundResource(R.drawable.n_fmenu_bg);
		midLinearLayout.setOrientation(LinearLayout.VERTICAL);
		hs.setLayoutParams(//
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		hs.setFadingEdgeLength(0);
		hs.addView(midLinearLayout, //
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		hs.setHorizontalScrollBarEnabled(false);
		// Fill-viewport stretches the band to at least the screen width, so its background spans
		// the whole window even with few items.
		hs.setFillViewport(true);
		midLinearLayout.addView(upView);// 顶部填充用
		linearLayout.setLayoutParams(//
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(83,displayMetrics)));
		linearLayout.setBackgroundColor(android.R.color.transparent);
		// Clearing the drawable leaves the outer container without a background, so only the
		// strips and the band are painted.
		linearLayout.setBackgroundDrawable(null);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(//
				CommonUtil.dip2px(3,displayMetrics), CommonUtil.dip2px(0,displayMetrics),//
				CommonUtil.dip2px(3,displayMetrics), CommonUtil.dip2px(0,displayMetrics));
		linearLayoutContext.setLayoutParams(contentParams);
		linearLayoutContext.setBackgroundResource(R.drawable.n_fmenu_icon_bg);

		// The order of these calls sets the vertical order of spacer, row and spacer inside the
		// band.
		midLinearLayout.addView(linearLayoutContext);
		midLinearLayout.addView(rightView);//右边填充用,使线对齐
		linearLayout.addView(upImageView);
		linearLayout.addView(hs);
		linearLayout.addView(downImageView);

	}

	/**
	 * Appends a view to the row. A 3dp × 50dp divider with 3dp side margins goes before every item
	 * except the first, so n items give n-1 dividers; the third call, for example, finds item,
	 * divider, item and adds a divider and then the item.
	 */
	public void addItem(View view) {
		view.setLayoutParams(new LinearLayout.LayoutParams(//
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView spliter = new ImageView(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				new LinearLayout.LayoutParams(
						CommonUtil.dip2px(3,displayMetrics),
						CommonUtil.dip2px(50,displayMetrics)));
		layoutParams.setMargins(//
				CommonUtil.dip2px(3,displayMetrics), 0,
				CommonUtil.dip2px(3,displayMetrics), 0);
		spliter.setLayoutParams(layoutParams);
		spliter.setBackgroundResource(R.drawable.n_fmenu_icon_line); 
		// This is null only when the row is still empty, which is how the first item skips its
		// divider.
		View content = linearLayoutContext.getChildAt(0);
		if(content != null) {
			linearLayoutContext.addView(spliter);
		}
		linearLayoutContext.setGravity(Gravity.CENTER);
		linearLayoutContext.addView(view);

		HorizontalScrollView hs = new HorizontalScrollView(context);
		hs.setScrollBarStyle(HorizontalScrollView.SCROLLBARS_INSIDE_OVERLAY);

	}

	/**
	 * @param view
	 *            弹出窗口所依附的控件
	 * @param y
	 *            小于0时窗口显示在控件下方,否则显示在控件上方
	 */
	public void showPopUpWindow(View view, int y) {
		// Each showing starts scrolled back to the left end.
		hs.smoothScrollTo(0, 0);
		// For a window below the anchor, the strips swap roles: the top strip takes the 12.5dp
		// image and the bottom one the 5.5dp image. The window is then pulled up 20dp to overlap
		// the anchor.
		if (y < 0) {
			downImageView.setBackgroundResource(R.drawable.n_fmenu_top1);
			upImageView.setBackgroundResource(R.drawable.n_fmenu_bottom1);
			upImageView.setLayoutParams(//
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(12.5f,displayMetrics)));
			
			downImageView.setLayoutParams(//
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(5.5f,displayMetrics)));
			
			this.showAsDropDown(view, 0, -CommonUtil.dip2px(20,displayMetrics));

		} else {
			downImageView.setBackgroundResource(R.drawable.n_fmenu_bottom);
			upImageView.setBackgroundResource(R.drawable.n_fmenu_top);
			
			downImageView.setLayoutParams(//
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(12.5f,displayMetrics)));
			
			upImageView.setLayoutParams(//
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CommonUtil.dip2px(5.5f,displayMetrics)));
			// The offset moves the window up by the anchor's height plus 70dp to place it above
			// the anchor. An anchor 100px tall with 70dp converting to 140px gives a y offset of
			// -240px.
			this.showAsDropDown(view, 0, -view.getHeight() - CommonUtil.dip2px(70,displayMetrics));
		}
		 
		// The animation is attached after the window is shown, so the row slides in on each
		// showing.
		linearLayoutContext.setAnimation(//
				AnimationUtils.loadAnimation(context, R.anim.push_right_in));
	}
}
