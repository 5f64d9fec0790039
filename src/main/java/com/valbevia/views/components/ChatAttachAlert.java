/*
 * Builds the attach sheet once, in the constructor, as rows of COLUMNS buttons, each a coloured
 * circle above a label. TITLES and COLORS are read with the same index, so both arrays must keep
 * the same length and order. A tap dismisses the sheet and then passes that index to the delegate,
 * if one is set.
 */
package com.valbevia.views.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.BottomSheetDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevia.ui.BaseActivity;
import com.valbevia.utils.AppDevices;

/**
 * The chat's attach menu: a bottom sheet of seven buttons. A tap closes it and reports the
 * button's index, in the order ChatActivity.processSelectedAttach reads them.
 */
public class ChatAttachAlert extends BottomSheetDialog {

    public interface ChatAttachViewDelegate {
        void didPressedButton(int index);

        View getRevealView();
    }

    /**
     * Each title's position in this array is the index reported to the delegate, so reordering it
     * changes what each button means.
     */
    private static final String[] TITLES = {"Camera", "Gallery", "Video", "Music", "File", "Contact", "Location"};
    private static final int[] COLORS = {0xffe5534b, 0xff8e6bd8, 0xffee8c2f, 0xffec5a9b, 0xff4c9ff0, 0xfff2b52d, 0xff44b55a};
    private static final int COLUMNS = 4;

    private ChatAttachViewDelegate delegate;

    public ChatAttachAlert(Context context, BaseActivity parentActivity) {
        super(context);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(0xffffffff);
        container.setPadding(AppDevices.dp(8), AppDevices.dp(12), AppDevices.dp(8), AppDevices.dp(12));

        LinearLayout row = null;
        for (int a = 0; a < TITLES.length; a++) {
            // A new row starts at every index divisible by four, here 0 and 4, which gives one row
            // of four buttons and one of three.
            if (a % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // The fixed weight sum of 4 keeps each button a quarter of the width even in the
                // short last row. Its three buttons line up under the first three above instead of
                // stretching across the row.
                row.setWeightSum(COLUMNS);
                container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Zero width with weight 1: each button takes one share of the row's weight sum.
            row.addView(createButton(context, a), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        setContentView(container);
    }

    private View createButton(Context context, final int index) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setPadding(0, AppDevices.dp(8), 0, AppDevices.dp(8));

        View circle = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // The same index picks the circle's colour and, below, the label.
        drawable.setColor(COLORS[index]);
        circle.setBackgroundDrawable(drawable);
        // A 54dp circle, with the label 6dp under it.
        button.addView(circle, new LinearLayout.LayoutParams(AppDevices.dp(54), AppDevices.dp(54)));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        title.setTextColor(0xff757575);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setText(TITLES[index]);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = AppDevices.dp(6);
        button.addView(title, titleParams);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the delegate runs; with no delegate set, a tap
                // only closes it.
                dismiss();
                if (delegate != null) {
                    delegate.didPressedButton(index);
                }
            }
        });
        return button;
    }

    public void setDelegate(ChatAttachViewDelegate delegate) {
        this.delegate = delegate;
    }
}
