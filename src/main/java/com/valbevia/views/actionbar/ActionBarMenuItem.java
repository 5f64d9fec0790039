/*
 * Backs one action-bar icon that either reports its own taps or, once addSubItem has been called,
 * owns a PopupMenu anchored to it. ActionBarMenu checks hasSubMenu() on each tap to choose between
 * the two.
 */
package com.valbevia.views.actionbar;

import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.valbevia.views.components.LayoutHelper;

/**
 * One icon of an ActionBarMenu. Sub items added to it open in a popup under the icon; picking
 * one reports its id to the bar's listener.
 */
public class ActionBarMenuItem extends FrameLayout {

    private ImageView iconView;
    /**
     * Null until the first sub item is added; hasSubMenu() reports whether it exists.
     */
    private PopupMenu popupMenu;
    private ActionBar parentActionBar;

    public ActionBarMenuItem(Context context, ActionBar actionBar) {
        super(context);
        parentActionBar = actionBar;
        setBackgroundDrawable(Theme.createSelectorDrawable(0x40ffffff));
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
    }

    void setIcon(int resource) {
        iconView.setImageResource(resource);
    }

    public void addSubItem(int id, String text) {
        if (popupMenu == null) {
            popupMenu = new PopupMenu(getContext(), this);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A sub item's id goes to the same ActionBar listener as the ids of plain
                    // items.
                    parentActionBar.onItemClick(item.getItemId());
                    return true;
                }
            });
        }
        // The order is the current count, so items are listed in the order they were added: the
        // first gets 0, the second 1.
        popupMenu.getMenu().add(0, id, popupMenu.getMenu().size(), text);
    }

    boolean hasSubMenu() {
        return popupMenu != null;
    }

    void showSubMenu() {
        // Call only after hasSubMenu() is true, because popupMenu is null before that.
        popupMenu.show();
    }
}
