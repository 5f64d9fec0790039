package com.valbevia.views.components;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;

/**
 * A CoordinatorLayout that works out the soft keyboard's height on each layout and tells its
 * delegate.
 */
public class SizeCoordinatorLayout extends CoordinatorLayout {

    public interface SizeCoordinatorLayoutDelegate {
        void onSizeChanged(int keyboardHeight, boolean isWidthGreater);
    }

    private Rect rect = new Rect();
    private int keyboardHeight;
    private SizeCoordinatorLayoutDelegate delegate;

    public SizeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(SizeCoordinatorLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The part of the window under the visible frame, less the navigation bar: 0 while the
     * keyboard is closed.
     */
    public int getKeyboardHeight() {
        View rootView = getRootView();
        getWindowVisibleDisplayFrame(rect);
        int bottomInset = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            WindowInsets insets = rootView.getRootWindowInsets();
            if (insets != null) {
                bottomInset = insets.getStableInsetBottom();
            }
        }
        return Math.max(0, rootView.getHeight() - rect.bottom - bottomInset);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        keyboardHeight = getKeyboardHeight();
        if (delegate != null) {
            // Posted, since the delegate may ask for a new layout.
            post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        delegate.onSizeChanged(keyboardHeight, metrics.widthPixels > metrics.heightPixels);
                    }
                }
            });
        }
    }
}
