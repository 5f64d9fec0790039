/*
 * Builds a bottom bar with a cancel label pinned to the top-left and a done group pinned to the
 * top-right. Both fill the bar's height and take their colours from the dark-or-light flag given
 * at construction. The done group is a horizontal LinearLayout holding a round-cornered count
 * badge followed by a label. updateSelectedCount later sets the badge, the label colour and the
 * group's enabled state from the picked count. Callers attach their own click handling through the
 * public cancelButton and doneButton fields.
 */
package com.valbevia.views.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevia.utils.AppDevices;
import com.valbevia.views.actionbar.Theme;

/**
 * The 48dp bar under a picker: Cancel on the left, Done on the right with a badge counting the
 * picked items.
 */
public class PickerBottomLayout extends FrameLayout {

    public LinearLayout doneButton;
    public TextView cancelButton;
    private TextView doneButtonTextView;
    private TextView doneButtonBadgeTextView;

    private boolean isDarkTheme;

    public PickerBottomLayout(Context context, boolean darkTheme) {
        super(context);
        // Kept in a field because updateSelectedCount needs it later to restore the label's theme
        // colour.
        isDarkTheme = darkTheme;

        setBackgroundColor(isDarkTheme ? 0xff1a1a1a : 0xffffffff);

        cancelButton = new TextView(context);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        cancelButton.setTextColor(isDarkTheme ? 0xffffffff : 0xff19a7e8);
        cancelButton.setGravity(Gravity.CENTER);
        // Built from the same colour as the done group's selector, so the two buttons match.
        cancelButton.setBackgroundDrawable(Theme.createSelectorDrawable(isDarkTheme ? 0xff333333 : 0x0f000000));
        cancelButton.setPadding(AppDevices.dp(29), 0, AppDevices.dp(29), 0);
        cancelButton.setText("CANCEL");
        // WRAP_CONTENT width with MATCH_PARENT height makes the button as tall as the bar, while
        // its text plus the 29dp padding sets its width.
        addView(cancelButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        doneButton = new LinearLayout(context);
        doneButton.setOrientation(LinearLayout.HORIZONTAL);
        doneButton.setGravity(Gravity.CENTER_VERTICAL);
        doneButton.setBackgroundDrawable(Theme.createSelectorDrawable(isDarkTheme ? 0xff333333 : 0x0f000000));
        doneButton.setPadding(AppDevices.dp(29), 0, AppDevices.dp(29), 0);
        // Gravity RIGHT puts this group on the opposite edge of the same frame as the cancel
        // label.
        addView(doneButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT));

        doneButtonBadgeTextView = new TextView(context);
        doneButtonBadgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        doneButtonBadgeTextView.setTextColor(0xffffffff);
        doneButtonBadgeTextView.setGravity(Gravity.CENTER);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.RECTANGLE);
        badge.setCornerRadius(AppDevices.dp(11));
        badge.setColor(isDarkTheme ? 0xff66bffa : 0xff3ec1f9);
        doneButtonBadgeTextView.setBackgroundDrawable(badge);
        // On a badge 23dp tall with an 11dp corner radius, the 23dp minimum width keeps a single
        // digit nearly round, and longer counts widen it into a pill.
        doneButtonBadgeTextView.setMinWidth(AppDevices.dp(23));
        doneButtonBadgeTextView.setPadding(AppDevices.dp(8), 0, AppDevices.dp(8), AppDevices.dp(1));
        // Added before the label, so the badge sits to the left of DONE with a 10dp right margin
        // between them.
        doneButton.addView(doneButtonBadgeTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 23, Gravity.CENTER_VERTICAL, 0, 0, 10, 0));

        doneButtonTextView = new TextView(context);
        doneButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        doneButtonTextView.setTextColor(isDarkTheme ? 0xffffffff : 0xff19a7e8);
        doneButtonTextView.setGravity(Gravity.CENTER);
        doneButtonTextView.setCompoundDrawablePadding(AppDevices.dp(8));
        doneButtonTextView.setEllipsize(TextUtils.TruncateAt.END);
        doneButtonTextView.setText("DONE");
        doneButton.addView(doneButtonTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 0, 0, 0, 0));
    }

    /**
     * With nothing picked the badge hides, and with disable the Done button greys out and stops
     * taking taps.
     */
    public void updateSelectedCount(int count, boolean disable) {
        // A count of zero hides the badge, and disable then decides whether Done can still be
        // tapped. With (0, true) the label turns grey and the group is disabled; with (0, false)
        // the label keeps its theme colour and the group stays enabled.
        if (count == 0) {
            doneButtonBadgeTextView.setVisibility(GONE);
            if (disable) {
                doneButtonTextView.setTextColor(0xff999999);
                doneButton.setEnabled(false);
            } else {
                // Resets the theme colour because an earlier disabled call may have left the label
                // grey.
                doneButtonTextView.setTextColor(isDarkTheme ? 0xffffffff : 0xff19a7e8);
                doneButton.setEnabled(true);
            }
        } else {
            // Every count other than zero, negative ones included, shows the badge and enables the
            // button; disable is ignored here.
            doneButtonTextView.setTextColor(isDarkTheme ? 0xffffffff : 0xff19a7e8);
            doneButtonBadgeTextView.setVisibility(VISIBLE);
            // String.format without a locale uses the default locale, so the digits follow the
            // device's locale.
            doneButtonBadgeTextView.setText(String.format("%d", count));
            doneButton.setEnabled(true);
        }
    }
}
