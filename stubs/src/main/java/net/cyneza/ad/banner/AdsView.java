/*
 * Stand-in for the banner view of the net.cyneza ad SDK (an ad service is not rebuilt).
 * No ad is fetched: it measures as a banner does (full width, 50dp high) and shows a plain
 * solid bar with the word AD. The listener is kept and never called.
 */
package net.cyneza.ad.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdsView extends View {

    private static final int HEIGHT_DP = 50;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private IAdViewNotifier listener;

    public AdsView(Context context) {
        super(context);
        setBackgroundColor(0xFF2E5E8C);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    public void setAdViewListener(IAdViewNotifier listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float baseline = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f;
        canvas.drawText("AD", getWidth() / 2f, baseline, textPaint);
    }
}
