/*
 * Draws one audio row: the title and author stacked on the left, and the duration and a
 * display-only check box on the right, with an optional divider line under the row. setAudio binds
 * an entry and lays the row out again, since the divider changes the row's height. setChecked
 * changes only the box.
 */
package com.valbevia.views.cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valbevia.model.MediaController;
import com.valbevia.utils.AppDevices;
import com.valbevia.views.components.LayoutHelper;

import java.util.Locale;

public class AudioCell extends FrameLayout {

    private TextView titleTextView;
    private TextView authorTextView;
    private TextView timeTextView;
    private CheckBox checkBox;
    private Paint dividerPaint;

    private MediaController.AudioEntry audioEntry;
    private boolean needDivider;

    public AudioCell(Context context) {
        super(context);

        dividerPaint = new Paint();
        dividerPaint.setColor(0xffd9d9d9);

        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xff212121);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.LEFT | Gravity.TOP);
        // The 100dp right margin keeps the title, and the author below it, clear of the duration
        // and the check box on the right.
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 16, 7, 100, 0));

        authorTextView = new TextView(context);
        authorTextView.setTextColor(0xff8a8a8a);
        authorTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        authorTextView.setSingleLine(true);
        authorTextView.setEllipsize(TextUtils.TruncateAt.END);
        authorTextView.setGravity(Gravity.LEFT | Gravity.TOP);
        addView(authorTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 16, 32, 100, 0));

        timeTextView = new TextView(context);
        timeTextView.setTextColor(0xff999999);
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        timeTextView.setSingleLine(true);
        timeTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // 56dp from the right edge leaves room for the check box, which sits 12dp from that edge.
        addView(timeTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 56, 0));

        // The row takes the taps; the box only shows the state.
        checkBox = new CheckBox(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 12, 0));

        // A FrameLayout skips onDraw by default; this turns it on so the divider can be drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed at 64dp, plus one pixel when a divider is needed, so the line gets
        // its own row of pixels.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AppDevices.dp(64) + (needDivider ? 1 : 0), MeasureSpec.EXACTLY));
    }

    public void setAudio(MediaController.AudioEntry entry, boolean divider, boolean checked) {
        audioEntry = entry;
        titleTextView.setText(entry.title);
        authorTextView.setText(entry.author);
        // The duration is read as seconds: 125 becomes "2:05", and 3725 becomes "62:05".
        timeTextView.setText(String.format(Locale.US, "%d:%02d", entry.duration / 60, entry.duration % 60));
        checkBox.setChecked(checked);
        needDivider = divider;
        // Needed because the divider flag changes the height measured in onMeasure; invalidate
        // alone would not resize the row.
        requestLayout();
        invalidate();
    }

    /**
     * Changes only the box, so a tap can toggle it without binding the row again.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public MediaController.AudioEntry getAudioEntry() {
        return audioEntry;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            // Drawn on the last pixel row, the one onMeasure added, from 16dp in (in line with the
            // text) to the right edge.
            canvas.drawLine(AppDevices.dp(16), getHeight() - 1, getWidth(), getHeight() - 1, dividerPaint);
        }
    }
}
