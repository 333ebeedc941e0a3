/*
 * Custom wheel picker that draws the adapter's strings around a highlighted centre row and turns
 * drags, flings and taps into a new current item. Motion is kept as mCurrentItem plus a pixel
 * offset smaller than one row. doScroll adds pixels and converts every full row into an item
 * change. A fling runs in mScroller, whose positions computeScroll feeds back into doScroll. When
 * motion ends, justify animates the leftover offset to the nearest row. Listeners hear every
 * change of the current item, whether it comes from touch, setCurrentItem or setAdapter.
 */
package com.briderix.tingshubao.view.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.utils.LogUtil;

import java.util.ArrayList;

/**
 * 滚轮选择控件（上下拖动或快速滑动改变当前项，中间一行为当前项）
 */
public class WheelView extends View {

	private static final String TAG = "WheelView";

	/** 当前项上下各显示的项数 */
	private static final int HALF_VISIBLE_ITEMS = 2;

	/** 文字大小（sp） */
	private static final int TEXT_SIZE_SP = 18;

	/** 对齐到最近一项的动画时长（ms） */
	private static final int JUSTIFY_DURATION = 300;

	/**
	 * Null is treated as zero items everywhere, through getItemsCount.
	 */
	private WheelAdapter mAdapter = null;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;

	/** 拖动中的偏移（像素，向下为正），绝对值小于一项的高度 */
	private int mScrollingOffset = 0;
	/**
	 * Set once in init to twice the text size in pixels. Example: 18sp at a scaled density of 2
	 * gives 36px text and 72px rows.
	 */
	private int mItemHeight = 0;

	private Paint mItemPaint = null;
	private Paint mCurrentPaint = null;
	private Drawable mCenterDrawable = null;

	private GestureDetector mGestureDetector = null;
	private Scroller mScroller = null;
	/**
	 * The last Scroller y passed on, so each computeScroll hands doScroll only the change since
	 * the previous frame. It is reset to 0 before each new scroll, because every scroll starts at
	 * y 0.
	 */
	private int mLastScrollY = 0;
	/**
	 * True while the Scroller runs the snap from justify, so that animation's end clears the
	 * offset instead of snapping again.
	 */
	private boolean mJustifying = false;

	private ArrayList<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
		mItemHeight = (int) (textSize * 2);

		mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mItemPaint.setTextSize(textSize);
		mItemPaint.setTextAlign(Paint.Align.CENTER);
		mItemPaint.setColor(Color.GRAY);

		// Copies the item paint's size and alignment, so the current row differs only in colour
		// and weight.
		mCurrentPaint = new Paint(mItemPaint);
		mCurrentPaint.setColor(Color.BLACK);
		mCurrentPaint.setTypeface(Typeface.DEFAULT_BOLD);

		setBackgroundResource(R.drawable.wheel_bg);
		mCenterDrawable = context.getResources().getDrawable(R.drawable.wheel_val);

		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new WheelGestureListener());
		// With long press enabled, GestureDetector stops sending scroll events after a long press,
		// so a slow held drag would freeze.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * 设置是否循环滚动
	 */
	public void setCyclic(boolean isCyclic) {
		mCyclic = isCyclic;
		invalidate();
	}

	/**
	 * 设置数据Adapter（当前项超出范围时移到最后一项）
	 */
	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mScrollingOffset = 0;
		int count = getItemsCount();
		// Example: current item 7 with a new 5-item adapter moves to 4 and notifies listeners. An
		// empty adapter leaves the index as it is.
		if (count > 0 && mCurrentItem >= count) {
			changeCurrentItem(count - 1);
		}
		requestLayout();
		invalidate();
	}

	/**
	 * 设置当前项，变化时通知OnWheelChangedListener
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count > 0) {
			// Cyclic wheels wrap any index, so -1 of 5 becomes 4, while non-cyclic ones reject
			// out-of-range indexes. With no items, any non-negative index is stored unchanged.
			if (mCyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				LogUtil.w(TAG, "Invalid item index : " + index);
				return;
			}
		} else if (index < 0) {
			return;
		}
		// Stops any running fling or snap, so it cannot move the wheel away from the item just
		// set.
		mScroller.forceFinished(true);
		mJustifying = false;
		mScrollingOffset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	/**
	 * 取得当前项
	 */
	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * 添加当前项变化的监听器
	 */
	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private void changeCurrentItem(int index) {
		// Listeners are not called when the index does not change.
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		// Java's % keeps the sign of the dividend, so -1 % 5 is -1 and needs count added to become
		// 4.
		int rslt = index % count;
		return rslt < 0 ? rslt + count : rslt;
	}

	/**
	 * 按像素滚动，满一项的高度时改变当前项（非循环时停在两端）
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count <= 0) {
			return;
		}
		mScrollingOffset += delta;
		if (!mCyclic) {
			// Absolute position of the wheel, kept between the first and the last item.
			int position = mCurrentItem * mItemHeight - mScrollingOffset;
			// Example with 72px rows, 5 items, current item 4 and offset 0: a drag of -100 gives
			// position 388, which is clamped to 288, so the offset returns to 0 and the wheel
			// cannot pass the last item.
			position = Math.max(0, Math.min(position, (count - 1) * mItemHeight));
			mScrollingOffset = mCurrentItem * mItemHeight - position;
		}
		// Integer division truncates toward zero, so steps counts whole rows in either direction.
		// Example: offset 150 with 72px rows gives 2 steps, leaves 6 and moves the current item
		// back by 2, because dragging down shows earlier items.
		int steps = mScrollingOffset / mItemHeight;
		if (steps != 0) {
			mScrollingOffset -= steps * mItemHeight;
			int index = mCurrentItem - steps;
			changeCurrentItem(mCyclic ? wrap(index, count) : index);
		}
		invalidate();
	}

	/**
	 * 滚动结束后对齐到最近的一项
	 */
	private void justify() {
		int target;
		// Example with 72px rows: an offset of 40 is past 36 and snaps to +72, one row toward
		// earlier items, while 30 snaps back to 0.
		if (mScrollingOffset > mItemHeight / 2) {
			target = mItemHeight;
		} else if (mScrollingOffset < -mItemHeight / 2) {
			target = -mItemHeight;
		} else {
			target = 0;
		}
		int delta = target - mScrollingOffset;
		if (delta == 0) {
			mJustifying = false;
			return;
		}
		mJustifying = true;
		mLastScrollY = 0;
		// The Scroller only counts from 0 to delta. computeScroll turns its progress into doScroll
		// calls.
		mScroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// The framework calls this while drawing, so the invalidate calls below keep frames coming
		// until the Scroller stops.
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			doScroll(y - mLastScrollY);
			mLastScrollY = y;
			// A finished fling is followed by a snap. A finished snap just clears the remaining
			// offset.
			if (mScroller.isFinished()) {
				if (mJustifying) {
					mJustifying = false;
					mScrollingOffset = 0;
					invalidate();
				} else {
					justify();
				}
			} else {
				invalidate();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no adapter the length is -1, so the minimum of 4 applies. Example: length 6 with
		// 36px text gives 216px plus padding. The height is always five rows plus padding.
		int maxLength = mAdapter == null ? -1 : mAdapter.getMaximumLength();
		int width = (int) (Math.max(maxLength, 4) * mItemPaint.getTextSize())
				+ getPaddingLeft() + getPaddingRight();
		int height = (HALF_VISIBLE_ITEMS * 2 + 1) * mItemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight() / 2;
		if (mCenterDrawable != null) {
			mCenterDrawable.setBounds(0, centerY - mItemHeight / 2, getWidth(), centerY + mItemHeight / 2);
			mCenterDrawable.draw(canvas);
		}
		int count = getItemsCount();
		if (count <= 0) {
			return;
		}
		float centerX = getWidth() / 2f;
		// ascent is negative, so minus half of ascent plus descent shifts the baseline to centre
		// the text on y.
		float textOffset = -(mItemPaint.ascent() + mItemPaint.descent()) / 2;
		// One extra item on each side covers the rows that move in while dragging.
		for (int i = -HALF_VISIBLE_ITEMS - 1; i <= HALF_VISIBLE_ITEMS + 1; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = mAdapter.getItem(index);
			if (text == null) {
				continue;
			}
			// Each row sits i rows from the centre and moves with the drag offset.
			float y = centerY + i * mItemHeight + mScrollingOffset + textOffset;
			canvas.drawText(text, centerX, y, i == 0 ? mCurrentPaint : mItemPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true even when disabled or empty consumes the touch, so it does not reach
		// views behind the wheel.
		if (!isEnabled() || getItemsCount() <= 0) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Keep the dialog or a scrolling parent from taking the drag.
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// The gesture detector runs first, so an ACTION_UP that started a fling leaves the
		// Scroller running and skips this snap. computeScroll snaps when the fling ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScroller.isFinished()) {
			justify();
		}
		return true;
	}

	/**
	 * 拖动、快速滑动及点击的处理
	 */
	private class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any fling or snap, so the finger takes over from the current
			// offset.
			mScroller.forceFinished(true);
			mJustifying = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceY is the old y minus the new y, so it is negated to make a downward drag a
			// positive offset.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mLastScrollY = 0;
			mJustifying = false;
			// Allows four full list lengths in pixels either way. Example: 10 items of 72px allow
			// 2880px. Non-cyclic wheels still stop at the ends through doScroll.
			int limit = getItemsCount() * mItemHeight * 4;
			mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -limit, limit);
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap on a row above or below the centre moves that row to the centre.
			int rows = Math.round((e.getY() - getHeight() / 2f - mScrollingOffset) / mItemHeight);
			if (rows != 0) {
				setCurrentItem(mCurrentItem + rows);
			}
			return true;
		}
	}
}
