/*
 * Turns dp sizes and margins into FrameLayout and LinearLayout params by passing them through
 * AppDevices.dp. The shared getSize rule decides which values pass through untouched as layout
 * flags. Each createFrame overload adds one more piece, first gravity and then margins.
 * createLinear sets gravity on the params field after construction.
 */
package com.valbevia.views.components;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valbevia.utils.AppDevices;

/**
 * Builds layout params from sizes and margins given in dp. MATCH_PARENT (-1) and
 * WRAP_CONTENT (-2) pass through unchanged.
 */
public class LayoutHelper {

    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;

    private static int getSize(float size) {
        // Any negative value is returned as it is, so -1 and -2 stay the framework's MATCH_PARENT
        // and WRAP_CONTENT flags. Zero and positive values are scaled: a height of 23 becomes
        // AppDevices.dp(23). The int cast drops any fraction.
        return (int) (size < 0 ? size : AppDevices.dp(size));
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height));
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
        setMargins(layoutParams, leftMargin, topMargin, rightMargin, bottomMargin);
        return layoutParams;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        layoutParams.gravity = gravity;
        setMargins(layoutParams, leftMargin, topMargin, rightMargin, bottomMargin);
        return layoutParams;
    }

    private static void setMargins(ViewGroup.MarginLayoutParams layoutParams, float left, float top, float right, float bottom) {
        // Unlike getSize, no value passes through unscaled here: every margin, whatever its sign,
        // goes through AppDevices.dp.
        layoutParams.setMargins(AppDevices.dp(left), AppDevices.dp(top), AppDevices.dp(right), AppDevices.dp(bottom));
    }
}
