package com.valbevia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The video screen's player view: a black frame for the picture with the playback controls at
 * the bottom. A touch shows or hides the controls.
 */
public class MyExoPlayerView extends FrameLayout {

    private View contentFrame;
    private MyPlaybackControlView controller;

    public MyExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xff000000);

        contentFrame = new View(context);
        contentFrame.setBackgroundColor(0xff000000);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        controller = new MyPlaybackControlView(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setPlayer(SimpleExoPlayer player) {
        controller.setPlayer(player);
        controller.show();
    }

    public void setControllerVisibilityListener(MyPlaybackControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    /**
     * Refreshes the controls after the player was moved from outside, e.g. by a seek.
     */
    public void updatePlayBackControl() {
        controller.updateAll();
    }

    /**
     * Sizes the picture to a window of width by height px, centred, as in a split screen.
     */
    public void setResizeModeRawScaleWindows(int width, int height) {
        LayoutParams layoutParams = (LayoutParams) contentFrame.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        contentFrame.setLayoutParams(layoutParams);
    }

    /**
     * Lays the controls out again for the new window size and shows them.
     */
    public void reInitPlayBackControlView() {
        controller.requestLayout();
        controller.updateAll();
        controller.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controller.isVisible()) {
            controller.hide();
        } else {
            controller.show();
        }
        return true;
    }
}
