/*
 * Shows one wallpaper as a fixed 100 by 102dp tile, with a selection overlay shown or hidden per
 * item. The wallpaper resource becomes the background of a 100dp image pinned to the bottom-left.
 */
package com.valbevia.views.cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valbevia.R;
import com.valbevia.utils.AppDevices;
import com.valbevia.views.components.LayoutHelper;

public class WallpaperCell extends FrameLayout {

    private ImageView imageView;
    private ImageView imageView2;
    private View selectionView;

    public WallpaperCell(Context context) {
        super(context);

        imageView = new ImageView(context);
        addView(imageView, LayoutHelper.createFrame(100, 100, Gravity.LEFT | Gravity.BOTTOM));
        selectionView = new View(context);
        selectionView.setBackgroundResource(R.drawable.wall_selection);
        // The overlay is 2dp taller than the image, matching the 102dp cell height set in
        // onMeasure.
        addView(selectionView, LayoutHelper.createFrame(100, 102f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are exact, so the parent's specs never change the tile size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(AppDevices.dp(100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AppDevices.dp(102), MeasureSpec.EXACTLY));
    }

    public void setWallpaper(int resId, Drawable thumb, boolean gradient, boolean selected) {
        imageView.setBackgroundResource(resId);
        imageView.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the overlay's layout space, so toggling selection does
        // not shift anything.
        selectionView.setVisibility(selected ? VISIBLE : INVISIBLE);
    }
}
