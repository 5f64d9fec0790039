/*
 * Runs a self-hiding control bar for a SimpleExoPlayer. Button clicks change the player and then
 * call show(), which re-arms a delayed hideAction on the view's own message queue. The player's
 * callbacks and show() both lead into updateAll() and updateProgress(), which redraw the play icon
 * and the position from the player. The player reference and the view's visibility are the only
 * state these share. While the bar is visible and the player wants to play, updateProgress()
 * reposts itself every second; hide() and detaching cancel both posted runnables.
 */
package com.valbevia.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.valbevia.R;
import com.valbevia.utils.AppDevices;
import com.valbevia.views.actionbar.Theme;

import java.util.Locale;

/**
 * The bar of video controls: rewind, play/pause, fast forward, the position, and the download
 * button (R.id.my_exo_download) that the screen wires up. It hides itself a few seconds after it
 * was last shown.
 */
public class MyPlaybackControlView extends LinearLayout {

    /**
     * Told only of real changes, VISIBLE or GONE, since show() and hide() skip the call when the
     * state already matches.
     */
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * Idle time before hideAction runs; each show() restarts it, so a tap every two seconds keeps
     * the bar up.
     */
    private static final int SHOW_TIMEOUT_MS = 3000;
    /**
     * Seek step in ms; seekBy clamps at 0, so rewinding from 3000 ms lands on 0, not -2000.
     */
    private static final int REWIND_MS = 5000;
    private static final int FAST_FORWARD_MS = 15000;
    /**
     * Period of the position refresh while playing; the text shows whole seconds, so one tick per
     * second is enough.
     */
    private static final int PROGRESS_UPDATE_MS = 1000;

    private ImageButton playButton;
    private TextView positionView;
    private SimpleExoPlayer player;
    private VisibilityListener visibilityListener;

    /**
     * Posted by show() and cancelled by hide() and onDetachedFromWindow(); keeping one instance
     * lets removeCallbacks find the earlier post.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Single instance for the same reason: updateProgress() removes any pending copy before
     * posting again, so only one refresh loop exists.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Only play state, timeline and seek jumps matter to the bar; loading, track and error events
     * are ignored.
     */
    private final ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener() {
        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateAll();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            updateAll();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        // A seek moves the position but not the play state, so only the text is refreshed.
        @Override
        public void onPositionDiscontinuity() {
            updateProgress();
        }
    };

    /**
     * Children are added left to right in creation order: rewind, play, fast forward, the position
     * text, download.
     */
    public MyPlaybackControlView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Semi-transparent black, so the picture shows through the bar.
        setBackgroundColor(0x99000000);
        setPadding(AppDevices.dp(8), 0, AppDevices.dp(8), 0);

        ImageButton rewindButton = createButton(context, android.R.drawable.ic_media_rew);
        rewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(-REWIND_MS);
            }
        });

        playButton = createButton(context, android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no player the button only restarts the hide timer.
                if (player != null) {
                    // The icon is not swapped here; playerListener's onPlayerStateChanged calls
                    // updateAll() when the player reports the new flag.
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                show();
            }
        });

        ImageButton fastForwardButton = createButton(context, android.R.drawable.ic_media_ff);
        fastForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(FAST_FORWARD_MS);
            }
        });

        positionView = new TextView(context);
        positionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        positionView.setTextColor(0xffffffff);
        positionView.setPadding(AppDevices.dp(8), 0, AppDevices.dp(8), 0);
        // Zero width with weight 1: the text takes all the space left between the buttons, which
        // pushes download to the far right.
        addView(positionView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ImageButton downloadButton = createButton(context, android.R.drawable.stat_sys_download);
        downloadButton.setId(R.id.my_exo_download);
        downloadButton.setContentDescription("Download");
        // Runs before any player is set, so the bar starts with the play icon and "0:00".
        updateAll();
    }

    private ImageButton createButton(Context context, int icon) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setBackgroundDrawable(Theme.createSelectorDrawable(0x40ffffff));
        addView(button, new LayoutParams(AppDevices.dp(48), AppDevices.dp(48)));
        return button;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    /**
     * Registers playerListener on the new player so its later changes redraw the bar; with null
     * the bar falls back to its empty state.
     */
    public void setPlayer(SimpleExoPlayer value) {
        player = value;
        if (player != null) {
            player.addListener(playerListener);
        }
        updateAll();
    }

    public boolean isVisible() {
        // INVISIBLE also counts as hidden; hide() itself uses GONE, so the hidden bar takes no
        // layout space.
        return getVisibility() == VISIBLE;
    }

    /**
     * Shows the bar and restarts the time until it hides again.
     */
    public void show() {
        // A new view is VISIBLE, so the first show() only arms the timer and does not notify the
        // listener.
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
            // The content may be stale after being hidden, because hide() stopped the progress
            // loop.
            updateAll();
        }
        // Removing first leaves one pending hide; older posts would otherwise hide the bar early.
        removeCallbacks(hideAction);
        postDelayed(hideAction, SHOW_TIMEOUT_MS);
    }

    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
            // Cancels the pending tick at once instead of letting it run one more time.
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
        }
    }

    /**
     * Refreshes the play/pause icon and the position from the player.
     */
    public void updateAll() {
        // Shows pause while the player wants to play, even if it is still buffering.
        boolean playing = player != null && player.getPlayWhenReady();
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playButton.setContentDescription(playing ? "Pause" : "Play");
        updateProgress();
    }

    private void updateProgress() {
        long position = player != null ? player.getCurrentPosition() : 0;
        // Example: 125400 ms gives 125 s, shown as "2:05". Minutes do not roll into hours, so 3725
        // s shows "62:05". A negative position reads as 0.
        long seconds = Math.max(0, position) / 1000;
        positionView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        // Any pending tick is dropped first, so calls from the listener, from show() and from the
        // loop itself never stack into several loops.
        removeCallbacks(updateProgressAction);
        if (isVisible() && player != null && player.getPlayWhenReady()) {
            postDelayed(updateProgressAction, PROGRESS_UPDATE_MS);
        }
    }

    private void seekBy(long offsetMs) {
        if (player != null) {
            // Stays in the current window. Example: at 2000 ms a rewind seeks to max(0, -3000) =
            // 0.
            player.seekTo(player.getCurrentWindowIndex(), Math.max(0, player.getCurrentPosition() + offsetMs));
        }
        // A seek counts as activity, so the bar reappears and its hide timer restarts.
        show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping both posts on detach keeps the runnables from touching the view after it has
        // left the window.
        removeCallbacks(hideAction);
        removeCallbacks(updateProgressAction);
    }
}
