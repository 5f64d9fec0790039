/*
 * Shows one of two children stacked in the same full-size frame: a RadialProgressView spinner or a
 * centred grey 20dp label. showProgress and showTextView switch between them, and each call leaves
 * exactly one child visible. show and hide set the visibility of the frame itself. The frame
 * starts with the label showing and the spinner invisible.
 */
package com.valbevia.views.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * What a list shows when it has no rows: a spinner while loading, or a centred text.
 */
public class EmptyTextProgressView extends FrameLayout {

    private TextView textView;
    private RadialProgressView progressBar;

    public EmptyTextProgressView(Context context) {
        super(context);

        progressBar = new RadialProgressView(context);
        // Starts INVISIBLE, so the label is the only child shown until showProgress is called, and
        // the spinner asks for redraws only while it is VISIBLE.
        progressBar.setVisibility(INVISIBLE);
        addView(progressBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTextColor(0xff808080);
        textView.setGravity(Gravity.CENTER);
        // Added after the spinner, so it is drawn on top of it. The 20dp side margins keep long
        // text away from the frame's edges.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER, 20, 0, 20, 0));
    }

    public void showProgress() {
        textView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public void showTextView() {
        textView.setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the frame takes no space in its parent's layout.
     */
    public void hide() {
        setVisibility(GONE);
    }
}
