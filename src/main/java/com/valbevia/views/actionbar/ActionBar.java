package com.valbevia.views.actionbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.utils.AppDevices;
import com.valbevia.utils.SdkUtils;
import com.valbevia.views.components.LayoutHelper;

/**
 * A 56dp bar drawn in code: back button on the left, title, and a menu of icons on the right.
 * With setOccupyStatusBar(true) the status-bar height is added above it.
 */
public class ActionBar extends FrameLayout {

    public interface ActionBarMenuOnItemClick {
        void onItemClick(int id);
    }

    private ImageView backButtonImageView;
    private TextView titleTextView;
    private ActionBarMenu menu;
    private boolean allowOverlayTitle;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;

    public ActionBar(Context context) {
        super(context);

        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleTextView.setTextColor(0xffffffff);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 16, 0, 0, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar sizes itself whatever params it was added with, so a parent FrameLayout's
        // default MATCH_PARENT does not stretch it over the screen.
        int barHeight = AppDevices.dp(56);

        int menuWidth = 0;
        if (menu != null) {
            measureChild(menu, widthMeasureSpec, MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
            menuWidth = menu.getMeasuredWidth();
        }
        LayoutParams titleParams = (LayoutParams) titleTextView.getLayoutParams();
        titleParams.leftMargin = backButtonImageView != null ? AppDevices.dp(72) : AppDevices.dp(16);
        // Without overlay the title stops where the menu starts; with it the title may run under
        // the menu icons.
        titleParams.rightMargin = allowOverlayTitle ? 0 : menuWidth;

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(barHeight + getPaddingTop(), MeasureSpec.EXACTLY));
    }

    public void setBackButtonImage(int resource) {
        if (backButtonImageView == null) {
            backButtonImageView = new ImageView(getContext());
            backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
            backButtonImageView.setBackgroundDrawable(Theme.createSelectorDrawable(0x40ffffff));
            addView(backButtonImageView, LayoutHelper.createFrame(54, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
            backButtonImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(-1);
                }
            });
        }
        backButtonImageView.setImageResource(resource);
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    public void setAllowOverlayTitle(boolean value) {
        allowOverlayTitle = value;
        requestLayout();
    }

    public void setOccupyStatusBar(boolean value) {
        setPadding(0, value ? SdkUtils.getStatusBarHeight(getContext()) : 0, 0, 0);
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    /**
     * The menu is made once; later calls return the same one.
     */
    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
        }
        return menu;
    }

    void onItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }
}
