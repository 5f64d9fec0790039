/*
 * The dialog body is a GridLayout built in code, COLUMNS swatches wide, with one oval
 * GradientDrawable for each entry of COLORS. The current colour arrives as a string argument and
 * is parsed once, and the swatch whose RGB matches it gets a grey ring. Pixel sizes come from the
 * screen density, so the swatches keep the same physical size on every screen.
 */
package com.valbevia.ui.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridLayout;

import com.valbevia.event.UiEvent;

import de.greenrobot.event.EventBus;

/**
 * Dialog with a grid of colour swatches for a thread. Arguments: the title and the current colour
 * as "#RRGGBB", which is framed. A pick posts UiEvent.ApplyColorThreadDelegate with the ARGB
 * colour (on the main thread) and closes the dialog.
 */
public class ColorPickerFragment extends DialogFragment {

    static final String ARG_TITLE = "title";
    static final String ARG_COLOR = "color";
    /**
     * Sixteen opaque ARGB values, four rows of four at COLUMNS = 4; their order is the order on
     * screen.
     */
    static final int[] COLORS = {
            0xFF0083FF, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0,
            0xFF673AB7, 0xFF3F51B5, 0xFF00BCD4, 0xFF009688,
            0xFF4CAF50, 0xFF8BC34A, 0xFFFFC107, 0xFFFF9800,
            0xFFFF5722, 0xFF795548, 0xFF607D8B, 0xFF212121};
    static final int COLUMNS = 4;

    public static ColorPickerFragment newInstance(String title, String currentColor) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_COLOR, currentColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 0 marks that no colour is current. A parsed "#RRGGBB" always has alpha 0xFF, so it can
        // never equal 0.
        int current = 0;
        try {
            // A null or malformed argument throws here and leaves current at 0, so no swatch is
            // framed.
            current = Color.parseColor(getArguments().getString(ARG_COLOR));
        } catch (RuntimeException e) {
            // No current colour is framed.
        }
        float density = getResources().getDisplayMetrics().density;
        // Example at density 2: each swatch is 96 px, with 16 px margins and a 16 px grid padding.
        int size = (int) (48 * density);
        int margin = (int) (8 * density);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(COLUMNS);
        grid.setPadding(margin, margin, margin, margin);
        for (final int color : COLORS) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            // Only the RGB bits are compared, so alpha does not matter. Example: "#0083FF" parses
            // to 0xFF0083FF, which frames the first swatch.
            if ((color & 0xFFFFFF) == (current & 0xFFFFFF) && current != 0) {
                swatch.setStroke((int) (4 * density), 0xFF9E9E9E);
            }
            View view = new View(getActivity());
            view.setBackgroundDrawable(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final loop variable lets each listener post its own swatch's colour.
                    EventBus.getDefault().post(new UiEvent.ApplyColorThreadDelegate(color));
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(view, params);
        }
        // Cancel has no listener and only closes the dialog, so no event is posted.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
