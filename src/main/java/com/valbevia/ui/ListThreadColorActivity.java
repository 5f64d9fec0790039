/*
 * Shows a grid of message threads with each thread's custom color, loads the threads page by page
 * through ThreadHelper, and lets the user pick a new color for a thread. onCreate builds the whole
 * view tree in code and asks for offset 0. onResponse parses each page with Gson and appends its
 * items and participants on the UI thread, and the scroll listener asks for the next page, at an
 * offset equal to the list's size, once the bottom is reached. Tapping a cell stores that thread's
 * ids and opens ColorPickerFragment; the chosen color comes back as an EventBus event, is saved
 * and is written into the matching item. isChange makes back navigation return RESULT_OK once any
 * color has been applied.
 */
package com.valbevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.event.UiEvent;
import com.valbevia.messenger.ThreadHelper;
import com.valbevia.model.Participants;
import com.valbevia.model.ThreadItem;
import com.valbevia.model.ThreadPayload;
import com.valbevia.model.ThreadResponse;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.ui.fragment.ColorPickerFragment;
import com.valbevia.utils.AndroidUtils;
import com.valbevia.utils.AppDevices;
import com.valbevia.utils.LocaleController;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utils;
import com.valbevia.views.cells.ThreadColorCell;
import com.valbevia.views.components.EmptyTextProgressView;
import com.valbevia.views.components.LayoutHelper;
import com.valbevia.views.components.RadialProgressView;
import com.valbevia.views.components.RecyclerListView;
import com.valbevia.views.components.RoundedCornersTransform;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives its own thread-list pages as an okhttp3.Callback; the callback methods change views
 * only inside runOnUiThread.
 */
public class ListThreadColorActivity extends BaseActivity implements okhttp3.Callback {

    CoordinatorLayout coordinatorLayout;
    Toolbar toolbar;
    RecyclerListView listView;
    ListAdapter listAdapter;
    EmptyTextProgressView emptyView;
    RadialProgressView lineProgressView;

    /**
     * Pixel width of one grid cell, copied into each cell on bind; it stays 100 until
     * fixLayoutInternal first runs.
     */
    int itemWidth = 100;
    GridLayoutManager layoutManager;
    /**
     * Becomes true once a page comes back empty, missing or shorter than 40 items, and from then
     * on the scroll listener stops asking for pages.
     */
    boolean isFinished;
    /**
     * True from the moment a page is requested until its response or failure arrives, so scroll
     * events in between do not send a second request.
     */
    boolean isLoading;

    /**
     * Every page loaded so far, in arrival order; its size doubles as the offset of the next
     * request.
     */
    List<ThreadItem> threadsItems;
    /**
     * Participants merged from all pages, used by the adapter to build a name for threads that
     * have none.
     */
    HashMap<String, Participants> participants = new HashMap<>();
    /**
     * Together with thread_fbid, set when a cell is tapped and read when the color event arrives,
     * so the picked color reaches the thread that was tapped last.
     */
    String thread_id;
    String thread_fbid;

    /**
     * Set once any color has been applied; the toolbar's back arrow and the back key both turn it
     * into RESULT_OK.
     */
    boolean isChange = false;

    /**
     * Defers the grid recomputation to the next pre-draw, when the new display size is known; the
     * listener removes itself so it runs once per call, and returning true lets that frame draw.
     */
    private void fixLayout() {
        if (listView == null) {
            return;
        }
        listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                fixLayoutInternal();
                if (listView != null) {
                    listView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
    }

    /**
     * Tablets get 3 columns and phones 2 in either rotation. itemWidth splits the width left after
     * (columns + 1) gaps of 8dp; for a 1080 px phone at density 3, (1080 - 3 * 24) / 2 = 504 px.
     * Tablets start from a fixed 490dp instead of the screen width.
     */
    private void fixLayoutInternal() {
        // The first visible position is kept so that, after the span change and rebind, the grid
        // scrolls back to the same item.
        int firstVisPos = layoutManager.findFirstVisibleItemPosition();
        WindowManager manager = (WindowManager) ValbeViaApp.getContext().getSystemService(Activity.WINDOW_SERVICE);
        int rotation = manager.getDefaultDisplay().getRotation();

        int columnsCount;
        if (AndroidUtils.isTablet()) {
            columnsCount = 3;
        } else {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                columnsCount = 2;
            } else {
                columnsCount = 2;
            }
        }
        layoutManager.setSpanCount(columnsCount);
        if (AndroidUtils.isTablet()) {
            itemWidth = (AppDevices.dp(490) - ((columnsCount + 1) * AppDevices.dp(8))) / columnsCount;
        } else {
            itemWidth = (AndroidUtils.displaySize.x - ((columnsCount + 1) * AppDevices.dp(8))) / columnsCount;
        }
        listAdapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(firstVisPos);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
    }

    /**
     * isLoading is set before the request goes out, so the guard in the scroll listener already
     * holds while the request is running.
     */
    void loadThreadColors(int offset) {
        isLoading = true;
        emptyView.showProgress();
        ThreadHelper.getInstance().getThreadList(offset, this);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not see it.
        if (isChange)
            setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the display size, so columns and cell width are worked out again.
        fixLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before any view is built, so the views
        // created below pick it up.
        setThemes();
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
        // Registered here and unregistered in onDestroy; this subscription delivers both the
        // color-picked and the overflow events.
        EventBus.getDefault().register(this);

        TrackerScreen.open(this, "ListThreadColorActivity");

        if (threadsItems == null) {
            threadsItems = new ArrayList<>();
        }

        coordinatorLayout = new CoordinatorLayout(this);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layoutParams);

        AppBarLayout appBarLayout = new AppBarLayout(this);
        toolbar = new Toolbar(this);
        toolbar.setTitle(LocaleController.getString("ThreadColors", R.string.ThreadColors));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.sc_nav_back_shadow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isChange)
                    setResult(Activity.RESULT_OK);
                finish();
            }
        });

        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                AppBarLayout.LayoutParams.WRAP_CONTENT);
        params.height = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        appBarLayout.addView(toolbar, params);
        linearLayout.addView(appBarLayout);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(getResources().getColor(R.color.f4));
        linearLayout.addView(frameLayout);
        coordinatorLayout.addView(linearLayout);
        setContentView(coordinatorLayout);

        emptyView = new EmptyTextProgressView(this);
        emptyView.setText(LocaleController.getString("NoColors", R.string.NoColors));
        listView = new RecyclerListView(this);
        listView.setBackgroundColor(getResources().getColor(R.color.f4));
        listView.setEmptyView(emptyView);
        // Left and bottom padding plus the 8dp right offset of each item give an 8dp gap at both
        // edges and between columns, which matches the (columns + 1) * 8dp that fixLayoutInternal
        // takes away.
        listView.setPadding(AppDevices.dp(8), 0, 0, AppDevices.dp(8));
        listView.setClipToPadding(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        // With no item animator, the full rebinds that notifyDataSetChanged triggers here redraw
        // without any animation.
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        // Starts at two spans; fixLayoutInternal sets the real count before the first draw.
        listView.setLayoutManager(layoutManager = new GridLayoutManager(this, 2) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = AppDevices.dp(8);
                outRect.top = AppDevices.dp(12);
            }
        });
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        listView.setAdapter(listAdapter = new ListAdapter(this));
        listAdapter.notifyDataSetChanged();
        frameLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        listView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ThreadItem item = listAdapter.getItem(position);
                if (item != null) {
                    thread_id = item.getThread_id();
                    thread_fbid = item.getThread_fbid();
                    // Threads without a custom color open the picker with the same fallback color
                    // that the adapter and the bottom sheet use.
                    String color = TextUtils.isEmpty(item.getCustom_color()) ? "#0083FF" : item.getCustom_color();
                    ColorPickerFragment fragment = ColorPickerFragment.newInstance(item.getName(), color);
                    fragment.show(getSupportFragmentManager(), ColorPickerFragment.class.getSimpleName());
                }


            }
        });

        // Pages are asked for only on a downward scroll (dy > 0) that can go no further down, and
        // never while a request is running or after the last page.
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.e("Messenger", "Is setOnScrollListener: " + isLoading + " - " + isFinished);
                if (isLoading || isFinished)
                    return;
                if (dy > 0 && !listView.canScrollVertically(1)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineProgressView.setVisibility(View.VISIBLE);
                        }
                    });
                    Log.e("Messenger", "Is setOnScrollListener loadThreadColors Load More");
                    // After a first page of 40 items the next request uses offset 40, which
                    // continues straight after the items already held.
                    loadThreadColors(threadsItems.size());
                }
            }
        });

        lineProgressView = new RadialProgressView(this);
        frameLayout.addView(lineProgressView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM));
        lineProgressView.setProgressColor(Color.parseColor("#FF4081"));
        lineProgressView.setVisibility(View.GONE);

        // The first page starts the list; the empty view shows its progress until the response or
        // failure arrives.
        loadThreadColors(0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A color of 0 counts as no choice and is ignored. Any other color is saved, written into the
     * tapped thread and shown after a one-second delay, with the empty view's progress covering
     * the grid in the meantime.
     */
    @Subscribe
    public void onEventMainThread(UiEvent.ApplyColorThreadDelegate applyColorThreadDelegate) {
        if (applyColorThreadDelegate.color != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (emptyView != null) {
                        emptyView.showProgress();
                        emptyView.show();
                    }
                }
            });

            isChange = true;
            // The mask drops the alpha byte and the hex is padded to six digits, for example
            // 0xFF1E88E5 becomes "#1E88E5", the same form that the adapter passes to
            // Color.parseColor.
            String color = String.format("#%06X", (0xFFFFFF & applyColorThreadDelegate.color));
            ThreadHelper.getInstance().saveThreadColor(thread_fbid, color);
            // Only the first item whose thread_id matches is updated; the loop stops there.
            for (ThreadItem item : threadsItems) {
                if (item.getThread_id().equals(thread_id)) {
                    item.setCustom_color(color);
                    break;
                }
            }
            // Tells other EventBus subscribers that a thread setting changed.
            EventBus.getDefault().post(new UiEvent.ChangeSettingsThreadDelegate(4));
            Handler handler = new Handler();
            // The rebind and the hiding of the progress view wait one second, so the progress
            // stays visible for that long.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ListThreadColorActivity.this, "Changed Thread Colors", Toast.LENGTH_SHORT).show();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                    if (emptyView != null) {
                        emptyView.hide();
                    }
                }
            }, 1000L);

        }
    }

    /**
     * Opens a bottom sheet for the thread carried by the event; an event without a thread does
     * nothing.
     */
    @Subscribe
    public void onEventMainThread(UiEvent.ThreadColorMoreOverflowDelegate moreOverflowDelegate) {
        if (moreOverflowDelegate.threadItem != null) {
            ThreadColorMoreOverflow more = new ThreadColorMoreOverflow();
            more.setName(moreOverflowDelegate.threadItem.getName(), moreOverflowDelegate.threadItem.getCustom_color());
            more.show(getSupportFragmentManager(), "ThreadColorMoreOverflow");
        }

    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Only isLoading is cleared and isFinished stays as it was, so a later scroll to the
        // bottom asks for the same offset again.
        isLoading = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyView.showTextView();
                lineProgressView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        String json = Utils.formatResponse(response);
        Gson gson = new Gson();
        ThreadResponse threadResponse = null;
        try {
            threadResponse = gson.fromJson(json, ThreadResponse.class);
        } catch (JsonSyntaxException e) {
        }
        // An error status, an empty or a non-JSON body gives no payload.
        final ThreadPayload threadPayload = threadResponse == null ? null : threadResponse.getThreadPayload();
        // A missing payload or item list ends paging for good; no items are added.
        if (threadPayload == null || threadPayload.getThreadItems() == null) {
            isFinished = true;
        } else {
            Log.e("Messenger", "onResponse: " + threadPayload.getThreadItems().size());
            // A page of exactly 40 keeps paging open, so when the total is a multiple of 40 the
            // list ends with one more request that comes back empty.
            if (threadPayload.getThreadItems().size() < 40) {
                isFinished = true;
            }
            // The adapter reads the list and the participants on the UI thread, so they change there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    participants.putAll(threadPayload.getParticipantsHash());
                    threadsItems.addAll(threadPayload.getThreadItems());
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
        // The bottom spinner is hidden and the empty view switches to its text in every case, with
        // or without new items; loading ends once the page is in the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                lineProgressView.setVisibility(View.GONE);
                emptyView.showTextView();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every return to the screen, so names and colors changed while the activity
        // was away are shown, and then the grid is measured again.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        fixLayout();
    }

    /**
     * Theme values 0 and 3 share the default style; a value outside 0–3 leaves whatever theme the
     * activity already has.
     */
    void setThemes() {
        if (AppPreferences.INSTANCE.getThemes() == 0 || AppPreferences.INSTANCE.getThemes() == 3) {
            setTheme(R.style.DefaultTheme);
        } else if (AppPreferences.INSTANCE.getThemes() == 1) {
            setTheme(R.style.BlackTheme);
        } else if (AppPreferences.INSTANCE.getThemes() == 2) {
            setTheme(R.style.DraculaTheme);

        }
    }

    /**
     * Bottom sheet that shows a thread's name, an icon tinted with its color and a row that copies
     * the color. setName must be called before show, since setupDialog reads title and color when
     * the dialog is built.
     */
    public static class ThreadColorMoreOverflow extends BottomSheetDialogFragment implements View.OnClickListener {

        String title;
        String color;

        @Override
        public void onClick(View v) {

        }

        public void setName(String name, String color) {
            this.title = name;
            this.color = color;
        }

        @Override
        public void setupDialog(Dialog dialog, int style) {
            super.setupDialog(dialog, style);
            FrameLayout layout = new FrameLayout(getContext());
            layout.setBackgroundColor(Color.WHITE);
            layout.setPadding(AppDevices.dp(16), AppDevices.dp(16), AppDevices.dp(16), AppDevices.dp(30));

            TextView textView = new TextView(getContext());
            textView.setTextColor(getResources().getColor(R.color.black_60));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setLines(1);
            textView.setMaxLines(1);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.LEFT);
            layout.addView(textView, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
            textView.setText(title);

            ImageView imageView = new ImageView(getContext());
            // MULTIPLY tints the icon with the thread's color, or with the fallback color when
            // none is set; Color.parseColor throws on a string it cannot parse.
            imageView.setColorFilter(new PorterDuffColorFilter(Color.parseColor(TextUtils.isEmpty(color) ? "#0083FF" : color), PorterDuff.Mode.MULTIPLY));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.ic_thread_color);
            layout.addView(imageView, LayoutHelper.createLinear(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT, 0, 50, 0, 0));

            TextView copyTextView = new TextView(getContext());
            copyTextView.setTextColor(Color.BLACK);
            copyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            copyTextView.setLines(1);
            copyTextView.setMaxLines(1);
            copyTextView.setSingleLine(true);
            copyTextView.setEllipsize(TextUtils.TruncateAt.END);
            copyTextView.setGravity(Gravity.LEFT);
            layout.addView(copyTextView, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT, 40, 48, 0, 0));
            copyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The copy puts the stored color field on the clipboard as it is, and the
                    // sheet closes after either branch.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setText(color);
                    } else {
                        android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("Copied Text", color);
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(getContext(), "Color Copied", Toast.LENGTH_SHORT).show();
                    }
                    dismiss();
                }
            });
            copyTextView.setText("Copy Color " +( TextUtils.isEmpty(color) ? "#0083FF" : color));
            dialog.setContentView(layout);
        }
    }

    /**
     * Reads threadsItems and participants straight from the activity, so both change only on the
     * UI thread, before notifyDataSetChanged.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public int getItemCount() {
            // An empty or missing list shows zero cells, and the RecyclerListView then shows
            // emptyView instead.
            return threadsItems != null ? threadsItems.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ThreadColorCell cell = new ThreadColorCell(mContext);
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            ThreadColorCell cell = (ThreadColorCell) holder.itemView;
            cell.itemWidth = itemWidth;
            ImageView imageView = cell.photoImage;
            imageView.setTag(i);
            cell.setTag(i);
            ThreadItem item = threadsItems.get(i);
            String name = item.getName();
            if (TextUtils.isEmpty(item.getName())) {
                name = Utils.getName(item.getThread_fbid(), item.getParticipants(), participants);
                item.setName(name);
            }
            item.setName(name);
            cell.setThreadItem(item);
            cell.nameTextView.setText(name);
            cell.countTextView.setText(item.getMessage_count() + "");
            String color = TextUtils.isEmpty(item.getCustom_color()) ? "#0083FF" : item.getCustom_color();
            // The label reads the localized "Default" when no custom color is set, otherwise the
            // color in upper case; its background always uses the fallback or custom color.
            cell.colorTextView.setText(TextUtils.isEmpty(item.getCustom_color()) ? LocaleController.getString("Default", R.string.Default) : item.getCustom_color().toUpperCase());
            cell.colorTextView.setBackgroundColor(Color.parseColor(color));

            String avatarId = item.getThread_fbid();
            // if group photo
            if (item.getParticipants().size() > 2) {
                avatarId = item.getParticipants().get(0).substring(5);
            }

            // An empty URL cancels any pending Picasso load on this recycled ImageView before the
            // default avatar is set, so an earlier request cannot overwrite it later.
            if (!TextUtils.isEmpty(AndroidUtils.getAvatarUrl(avatarId))) {
                Picasso.with(ListThreadColorActivity.this)
                        .load(AndroidUtils.getAvatarUrl(avatarId))
                        .fit().centerCrop().transform(new RoundedCornersTransform()).placeholder(R.drawable.ic_avatar)
                        .error(R.drawable.ic_avatar)
                        .into(imageView);
            } else {
                Picasso.with(ListThreadColorActivity.this).cancelRequest(imageView);
                imageView.setImageResource(R.drawable.ic_avatar);
            }

        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        /**
         * Returns null past the end of the list, and the click listener checks for that before
         * opening the picker.
         */
        public ThreadItem getItem(int i) {
            return i < threadsItems.size() ? threadsItems.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so it changes whenever items move.
            return i;
        }
    }
}
