package com.valbevia.utils;

import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;

import com.valbevia.ValbeViaApp;

import java.util.Locale;

/**
 * Localized texts from the app's string resources.
 */
public class LocaleController {

    /**
     * True when the current locale is written right to left.
     */
    public static boolean isRTL = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;

    /**
     * The text of resId in the current locale. key names the text; it is shown in its place when
     * the resource is missing.
     */
    public static String getString(String key, int resId) {
        try {
            return ValbeViaApp.getContext().getString(resId);
        } catch (Exception e) {
            return "LOC_ERR:" + key;
        }
    }
}
