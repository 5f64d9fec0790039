/*
 * Builds a fixed emoji list from code-point ranges, keeps a most-recent-first list that is loaded
 * from and saved to preferences, and shows one of the two lists in a grid through a single
 * adapter. showEmoji() switches the shared shownEmoji reference, dims the other tab and refreshes
 * the grid, and the adapter reads whichever list is shown. A pick moves that emoji to the front of
 * the recent list, saves the list at once and then tells the listener. A long press on the recent
 * tab only asks the listener; clearRecentEmoji() does the clearing.
 */
package com.valbevia.views.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevia.utils.AppDevices;
import com.valbevia.views.actionbar.Theme;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The emoji panel under the chat composer: a tab of recently used emoji, a tab of all emoji and
 * a backspace key. Recent emoji are kept in the "emoji" preferences. Only the emoji page exists,
 * so the sticker and gif flags change nothing.
 */
public class EmojiView extends FrameLayout {

    public interface Listener {
        boolean onBackspace();

        void onEmojiSelected(String emoji);

        void onClearEmojiRecent();
    }

    /**
     * Cap on the recent list: a 49th pick drops the oldest entry.
     */
    private static final int MAX_RECENT = 48;
    private static final String RECENT_KEY = "recents";
    /**
     * The list is saved as one joined string; no emoji contains a comma, so splitting restores the
     * same entries.
     */
    private static final String RECENT_SEPARATOR = ",";

    // Faces and gestures, hands, hearts, then a few single signs.
    private static final int[][] EMOJI_RANGES = {{0x1F600, 0x1F64F}, {0x1F44A, 0x1F450}, {0x1F493, 0x1F49F}, {0x1F525, 0x1F525}, {0x1F389, 0x1F389}};

    /**
     * Filled once in the constructor with 102 entries from the ranges: 80 + 7 + 13 + 1 + 1.
     */
    private final ArrayList<String> allEmoji = new ArrayList<>();
    /**
     * The same object is compared by identity in showEmoji and in the click handler, so it is
     * changed in place and never replaced.
     */
    private final ArrayList<String> recentEmoji = new ArrayList<>();
    /**
     * Points at recentEmoji or allEmoji rather than a copy, so edits to the recent list show on
     * the next refresh.
     */
    private ArrayList<String> shownEmoji;

    private Listener listener;
    private GridView gridView;
    private EmojiAdapter adapter;
    private TextView recentTab;
    private TextView allTab;

    public EmojiView(boolean needStickers, boolean needGif, Context context) {
        super(context);
        setBackgroundColor(0xfff5f6f7);

        for (int[] range : EMOJI_RANGES) {
            // Bounds are inclusive, so a range such as {x, x} gives one emoji.
            for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                // These code points lie above U+FFFF, so each string is a surrogate pair of two
                // chars.
                allEmoji.add(new String(Character.toChars(codePoint)));
            }
        }
        // Loaded before the grid exists, so the first showEmoji can open on the recent tab when it
        // has entries.
        loadRecentEmoji();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppDevices.dp(48)));

        recentTab = createTab(context, new String(Character.toChars(0x1F552)));
        tabs.addView(recentTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        recentTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmoji(recentEmoji);
            }
        });
        // A long press on the recent tab asks the listener to confirm clearing the list.
        recentTab.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With nothing to clear it returns false and leaves the long press unconsumed.
                if (listener != null && !recentEmoji.isEmpty()) {
                    listener.onClearEmojiRecent();
                    return true;
                }
                return false;
            }
        });

        // The tab is labelled with the first emoji of the first range.
        allTab = createTab(context, allEmoji.get(0));
        tabs.addView(allTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        allTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmoji(allEmoji);
            }
        });

        TextView backspaceButton = createTab(context, "\u232B");
        backspaceButton.setTextColor(Theme.getColor("chat_messagePanelIcons"));
        tabs.addView(backspaceButton, new LinearLayout.LayoutParams(AppDevices.dp(64), LinearLayout.LayoutParams.MATCH_PARENT));
        backspaceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackspace();
                }
            }
        });

        gridView = new GridView(context);
        // Columns are at least 45dp wide and stretched to fill the width; the adapter makes cells
        // 45dp tall, so they come out about square.
        gridView.setColumnWidth(AppDevices.dp(45));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(AppDevices.dp(4));
        gridView.setPadding(AppDevices.dp(5), 0, AppDevices.dp(5), 0);
        gridView.setClipToPadding(false);
        // Height 0 with weight 1: the grid fills what the 48dp tab row leaves.
        layout.addView(gridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        adapter = new EmojiAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read before addRecentEmoji reorders recentEmoji; when that list is shown, the
                // position would point at another emoji afterwards.
                String emoji = shownEmoji.get(position);
                addRecentEmoji(emoji);
                // Only the recent list changed, so the grid needs a refresh only while it shows
                // that list.
                if (shownEmoji == recentEmoji) {
                    adapter.notifyDataSetChanged();
                }
                if (listener != null) {
                    listener.onEmojiSelected(emoji);
                }
            }
        });

        showEmoji(recentEmoji.isEmpty() ? allEmoji : recentEmoji);
    }

    private TextView createTab(Context context, String text) {
        TextView tab = new TextView(context);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        tab.setGravity(Gravity.CENTER);
        tab.setText(text);
        tab.setBackgroundDrawable(Theme.createSelectorDrawable(0x0f000000));
        return tab;
    }

    public void setListener(Listener value) {
        listener = value;
    }

    /**
     * Called as the panel opens: it starts on the recent tab, or on all emoji while nothing was
     * used yet.
     */
    public void onOpen(boolean forceEmoji) {
        showEmoji(recentEmoji.isEmpty() ? allEmoji : recentEmoji);
    }

    /**
     * Always 0, the emoji page: this panel has no sticker (1) or gif (2) page.
     */
    public int getCurrentPage() {
        return 0;
    }

    public void clearRecentEmoji() {
        recentEmoji.clear();
        saveRecentEmoji();
        // The recent list is now empty, so the grid switches to all emoji rather than staying
        // empty.
        showEmoji(allEmoji);
    }

    private void showEmoji(ArrayList<String> list) {
        shownEmoji = list;
        // Identity checks: exactly one tab is at full opacity and the other at half.
        recentTab.setAlpha(list == recentEmoji ? 1f : 0.5f);
        allTab.setAlpha(list == allEmoji ? 1f : 0.5f);
        adapter.notifyDataSetChanged();
    }

    private void addRecentEmoji(String emoji) {
        // Removing first keeps each emoji once: picking b from [a, b, c] gives [b, a, c].
        recentEmoji.remove(emoji);
        recentEmoji.add(0, emoji);
        // Trims from the end, where the oldest picks are; a loop, so a loaded list longer than the
        // cap is cut down as well.
        while (recentEmoji.size() > MAX_RECENT) {
            recentEmoji.remove(recentEmoji.size() - 1);
        }
        // Written on every pick; apply() stores it in the background, so the tap does not wait on
        // disk.
        saveRecentEmoji();
    }

    private SharedPreferences getPreferences() {
        // A private preferences file named "emoji", read by loadRecentEmoji and written by
        // saveRecentEmoji.
        return getContext().getSharedPreferences("emoji", Context.MODE_PRIVATE);
    }

    private void loadRecentEmoji() {
        String saved = getPreferences().getString(RECENT_KEY, "");
        // An empty saved value would otherwise split into one blank entry.
        if (!TextUtils.isEmpty(saved)) {
            recentEmoji.addAll(Arrays.asList(saved.split(RECENT_SEPARATOR)));
        }
    }

    private void saveRecentEmoji() {
        // Joining an empty list gives an empty string, which loadRecentEmoji reads back as no
        // entries.
        getPreferences().edit().putString(RECENT_KEY, TextUtils.join(RECENT_SEPARATOR, recentEmoji)).apply();
    }

    private class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports 0 before the first showEmoji, since the grid gets the adapter before any
            // list is chosen.
            return shownEmoji != null ? shownEmoji.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return shownEmoji.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the grid's recycled cell when one is passed, so only the text changes per
            // position and new cells are styled once.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundDrawable(Theme.createSelectorDrawable(0x0f000000));
                // AbsListView params because the parent is a GridView; 45dp tall to match the
                // column width.
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppDevices.dp(45)));
            }
            textView.setText(shownEmoji.get(position));
            return textView;
        }
    }
}
