/*
 * Builds a fixed-width card for one thread, stacking a 52dp image, a one-line name, a message
 * count with an icon and a colored band from top to bottom, with an overflow button in the
 * top-right corner. Its child views are public fields, and nothing in this class sets their text
 * or images. The cell's width comes only from itemWidth, while its height follows the parent's
 * spec. A click on the overflow button posts a UiEvent.ThreadColorMoreOverflowDelegate to the
 * default EventBus, carrying whatever item setThreadItem last stored.
 */
package com.valbevia.views.cells;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.event.UiEvent;
import com.valbevia.model.ThreadItem;
import com.valbevia.utils.AppDevices;
import com.valbevia.views.actionbar.Theme;
import com.valbevia.views.components.LayoutHelper;

import de.greenrobot.event.EventBus;

public class ThreadColorCell extends FrameLayout {

    public ImageView photoImage;
    public TextView nameTextView;
    public TextView countTextView;
    public TextView colorTextView;
    public ImageView moreButton;
    public int itemWidth;

    /**
     * Read only by the overflow click handler, so it must be set through setThreadItem before that
     * button is tapped.
     */
    ThreadItem threadItem ;

    public ThreadColorCell(Context context) {
        super(context);

        // setBackground exists only from API 16 (JELLY_BEAN), so older devices need the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.thread_color));
        } else {
            setBackground(getResources().getDrawable(R.drawable.thread_color));
        }

        photoImage = new ImageView(context);
        // Children are stacked by fixed top margins rather than a vertical layout: the image runs
        // from 10dp to 62dp, the name starts at 72dp, the count at 100dp, and the 36dp color band
        // spans 125dp to 161dp.
        addView(photoImage, LayoutHelper.createFrame(52, 52, Gravity.CENTER_HORIZONTAL, 0, 10, 0, 0));

        moreButton = new ImageView(context);
        // MULTIPLY tints the overflow icon with the theme's message-panel icon color.
        moreButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor("chat_messagePanelIcons"), PorterDuff.Mode.MULTIPLY));
        moreButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        moreButton.setPadding(AppDevices.dp(2), 0, 0, AppDevices.dp(2));
        moreButton.setImageResource(R.drawable.ic_menu_moreoverflow_mtrl_alpha);
        addView(moreButton, LayoutHelper.createFrame(24, 32, Gravity.RIGHT | Gravity.TOP, 3, 0, 0, 0));
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read when the click happens, so the event carries the most recently
                // set item, or null if none was set.
                EventBus.getDefault().post(new UiEvent.ThreadColorMoreOverflowDelegate(threadItem));
            }
        });

        nameTextView = new TextView(context);
        nameTextView.setTextColor(0xff000000);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameTextView.setLines(1);
        nameTextView.setMaxLines(1);
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        nameTextView.setGravity(Gravity.CENTER);
        addView(nameTextView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 10, 72, 10, 0));

        countTextView = new TextView(context);
        countTextView.setTextColor(0xFFFF5722);
        countTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        countTextView.setLines(1);
        countTextView.setMaxLines(1);
        countTextView.setSingleLine(true);
        countTextView.setEllipsize(TextUtils.TruncateAt.END);
        countTextView.setGravity(Gravity.CENTER);
        countTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_count_messages, 0, 0, 0);
        countTextView.setCompoundDrawablePadding(AppDevices.dp(5));

        addView(countTextView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 10, 100, 10, 0));


        colorTextView = new TextView(context);
        // Black and white are only the defaults here; the band has no link to the thread's data
        // inside this class.
        colorTextView.setBackgroundColor(0xff000000);
        colorTextView.setTextColor(0xffffffff);
        colorTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        colorTextView.setLines(1);
        colorTextView.setMaxLines(1);
        colorTextView.setSingleLine(true);
        colorTextView.setEllipsize(TextUtils.TruncateAt.END);
        colorTextView.setGravity(Gravity.CENTER);
        addView(colorTextView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 36, Gravity.CENTER_HORIZONTAL, 0, 125, 0, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's width spec is replaced by an exact itemWidth, which defaults to 0, so
        // itemWidth must be assigned before layout or the cell has zero width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    /**
     * Only stores the reference; no child view is updated here.
     */
    public void setThreadItem(ThreadItem threadItem) {
        this.threadItem = threadItem;
    }
}
