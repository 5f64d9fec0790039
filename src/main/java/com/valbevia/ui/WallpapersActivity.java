/*
 * Lets the user pick a chat wallpaper. A full-screen preview sits behind a horizontal strip of
 * thumbnails drawn from Constants.WALLPAPERS, with a custom action bar on top. Tapping a thumbnail
 * stores its index in selectedBackground, rebinds the strip so the selection mark moves, and
 * updates the preview. Only the done button writes that index to AppPreferences; back finishes
 * without saving.
 */
package com.valbevia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.valbevia.Constants;
import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.utils.AppDevices;
import com.valbevia.utils.LocaleController;
import com.valbevia.views.actionbar.ActionBar;
import com.valbevia.views.cells.WallpaperCell;
import com.valbevia.views.components.LayoutHelper;
import com.valbevia.views.components.RecyclerListView;

import java.util.List;

public class WallpapersActivity extends BaseActivity {

    private ListAdapter listAdapter;
    private RecyclerListView listView;
    private static final int done_button = 1;
    private ImageView backgroundImage;
    View fragmentView;
    ActionBar actionBar;
    int selectedBackground;
    /**
     * selectedBackground is an index into bgIds, seeded from preferences, so a stored index
     * outside this list fails at the first get.
     */
    List<Integer> bgIds = Constants.WALLPAPERS;

    /**
     * Pairs with the opening transition, so the screen slides out to the right.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);

        selectedBackground = AppPreferences.INSTANCE.getWallpepers();

        actionBar = new ActionBar(this);
        actionBar.setBackButtonImage(R.drawable.sc_nav_back_shadow);
        actionBar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        actionBar.setTitleColor(0xffffffff);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setOccupyStatusBar(false);
        actionBar.setTitle(LocaleController.getString("ChatBackground", R.string.ChatBackground));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 finishes without saving; the done item saves the chosen index first, then
                // finishes.
                if (id == -1) {
                    finish();
                } else if (id == done_button) {
                    Toast.makeText(WallpapersActivity.this, "Chat background changed.", Toast.LENGTH_SHORT).show();
                    AppPreferences.INSTANCE.setWallpepers(selectedBackground);
                    finish();
                }
            }
        });

        actionBar.createMenu().addItemWithWidth(done_button, R.drawable.sc_ic_checkbig, AppDevices.dp(56));

        FrameLayout frameLayout = new FrameLayout(this);
        fragmentView = frameLayout;

        backgroundImage = new ImageView(this);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameLayout.addView(backgroundImage, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // Returning true consumes every touch on the preview image.
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        backgroundImage.setBackgroundResource(bgIds.get(selectedBackground));

        listView = new RecyclerListView(this);
        listView.setClipToPadding(false);
        listView.setTag(8);
        // The 40 dp side padding, with clipToPadding off, lets thumbnails scroll into the margins.
        listView.setPadding(AppDevices.dp(40), 0, AppDevices.dp(40), 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listView.setLayoutManager(layoutManager);
        listView.setDisallowInterceptTouchEvents(true);
        listView.setOverScrollMode(RecyclerListView.OVER_SCROLL_NEVER);
        listView.setAdapter(listAdapter = new ListAdapter(this));
        // The strip is 102 high and pinned to the bottom-left, over the preview.
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 102, Gravity.LEFT | Gravity.BOTTOM));
        listView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the in-memory choice changes here; notifyDataSetChanged rebinds every cell,
                // so the previous selection loses its mark.
                selectedBackground = position;
                listAdapter.notifyDataSetChanged();
                backgroundImage.setBackgroundResource(bgIds.get(selectedBackground));
            }
        });

        // Added last, so the action bar draws above the preview and the strip.
        frameLayout.addView(actionBar);
        setContentView(fragmentView);
    }


    /**
     * Adapter over bgIds in which every cell is clickable; each cell shows one wallpaper and is
     * marked when its position equals selectedBackground.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }


        @Override
        public long getItemId(int i) {
            // The position itself serves as the item id.
            return i;
        }

        @Override
        public int getItemCount() {
            return bgIds.size();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new WallpaperCell(mContext);

            return new RecyclerListView.Holder(view);
        }

        /**
         * Passes the drawable id at this position and whether it is the current selection, so the
         * mark follows selectedBackground after each rebind.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

            ((WallpaperCell) holder.itemView).setWallpaper(bgIds.get(i), null, false, selectedBackground == i);
        }
    }
}
