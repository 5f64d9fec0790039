/*
 * Draws a 270-degree arc inside a fixed 40dp square centred in the view. The arc's start angle
 * comes from the time elapsed since construction, so one full turn takes ROTATION_TIME
 * milliseconds. Each onDraw asks for the next frame while the view is VISIBLE, so the spinner
 * needs no separate timer.
 */
package com.valbevia.views.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.valbevia.utils.AppDevices;

/**
 * An endless spinner: an arc that turns once every second, centred in the view.
 */
public class RadialProgressView extends View {

    private static final long ROTATION_TIME = 1000;

    private Paint progressPaint;
    private RectF circleRect = new RectF();
    private int size;
    private long startTime;

    public RadialProgressView(Context context) {
        super(context);
        size = AppDevices.dp(40);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(AppDevices.dp(3));
        progressPaint.setColor(0xff527da3);
        startTime = SystemClock.uptimeMillis();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        // Invalidates so the new colour is drawn on the next frame, even if the view is not
        // currently spinning.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Halves the leftover space with integer division. If the view is smaller than 40dp, x and
        // y turn negative and the arc extends past the view's bounds.
        int x = (getMeasuredWidth() - size) / 2;
        int y = (getMeasuredHeight() - size) / 2;
        circleRect.set(x, y, x + size, y + size);
        // The elapsed time modulo one second is scaled to degrees. At 250ms, 360*250/1000 gives
        // 90, and the -90 shift below starts the arc at 0, the 3 o'clock position. At 0ms the arc
        // starts at -90, 12 o'clock.
        float angle = 360f * ((SystemClock.uptimeMillis() - startTime) % ROTATION_TIME) / ROTATION_TIME;
        canvas.drawArc(circleRect, angle - 90, 270, false, progressPaint);
        // Keep turning only while shown.
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
