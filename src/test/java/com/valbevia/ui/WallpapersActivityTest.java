/*
 * Robolectric tests of the wallpaper picker. open builds the activity and keeps its preview image
 * and cell list, previewed and framed read which wallpaper is shown and which cell is marked, and
 * tap clicks a cell and idles the looper. A tap only previews; the choice reaches AppPreferences
 * through the bar's done button, and the back button leaves it unchanged.
 */
package com.valbevia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.views.cells.WallpaperCell;
import com.valbevia.views.components.RecyclerListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpapersActivityTest {

    WallpapersActivity activity;
    ImageView preview;
    RecyclerListView list;

    /**
     * The views are found by position (the screen is content's first child, the preview its child
     * 0, the list its child 1), so a change of layout order breaks these casts.
     */
    void open() {
        activity = Robolectric.buildActivity(WallpapersActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup screen = (ViewGroup) content.getChildAt(0);
        preview = (ImageView) screen.getChildAt(0);
        list = (RecyclerListView) screen.getChildAt(1);
    }

    int previewed() {
        return shadowOf(preview.getBackground()).getCreatedFromResId();
    }

    /** The cell whose frame shows; -1 when none does. */
    int framed() {
        // Only attached cells are checked and the last framed one wins; child 1 of a cell is read
        // as its frame.
        int framed = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            WallpaperCell cell = (WallpaperCell) list.getChildAt(i);
            if (cell.getChildAt(1).getVisibility() == View.VISIBLE) {
                framed = list.getChildAdapterPosition(cell);
            }
        }
        return framed;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position not laid out, so only laid-out
     * cells can be tapped.
     */
    void tap(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappedWallpaperIsPreviewedAndDoneStoresIt() {
        // A stored 2 opens with bg2 previewed and cell 2 framed.
        AppPreferences.INSTANCE.setWallpepers(2);
        open();

        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(R.drawable.bg2, previewed());
        assertEquals(2, framed());

        tap(1);
        assertEquals(R.drawable.bg1, previewed());
        assertEquals(1, framed());
        assertEquals(2, AppPreferences.INSTANCE.getWallpepers());

        activity.actionBar.findViewWithTag(1).performClick();
        assertEquals("Chat background changed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppPreferences.INSTANCE.getWallpepers());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeepsTheStoredWallpaper() {
        open();
        tap(1);
        // The bar's first child after the title is its back button.
        activity.actionBar.getChildAt(1).performClick();
        assertEquals(0, AppPreferences.INSTANCE.getWallpepers());
        assertTrue(activity.isFinishing());
    }
}
