package com.valbevia.views.actionbar;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.HashMap;

/**
 * Named colours of the app's own drawn views, and the pressed-state background they share.
 */
public class Theme {

    private static final int DEFAULT_COLOR = 0xff000000;

    private static final HashMap<String, Integer> colors = new HashMap<>();

    static {
        // Grey tint of the chat composer and cell icons.
        colors.put("chat_messagePanelIcons", 0xff8e959b);
    }

    /**
     * The colour stored under key, or opaque black for a key that has none.
     */
    public static int getColor(String key) {
        Integer color = colors.get(key);
        return color != null ? color : DEFAULT_COLOR;
    }

    /**
     * A background that shows color while pressed: a ripple from Lollipop on, a plain colour
     * before.
     */
    public static Drawable createSelectorDrawable(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(0xffffffff));
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        drawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(color));
        drawable.addState(new int[]{}, new ColorDrawable(0x00000000));
        return drawable;
    }
}
