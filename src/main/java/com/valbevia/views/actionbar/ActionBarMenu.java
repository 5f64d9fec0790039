package com.valbevia.views.actionbar;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.valbevia.utils.AppDevices;

/**
 * The row of icon items on the right of an ActionBar.
 */
public class ActionBarMenu extends LinearLayout {

    private ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(HORIZONTAL);
        parentActionBar = actionBar;
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        return addItemWithWidth(id, icon, AppDevices.dp(48));
    }

    /**
     * Adds an icon of width px. A tap reports id to the bar's listener, unless the item has sub
     * items, which then open in a popup.
     */
    public ActionBarMenuItem addItemWithWidth(final int id, int icon, int width) {
        final ActionBarMenuItem menuItem = new ActionBarMenuItem(getContext(), parentActionBar);
        menuItem.setTag(id);
        menuItem.setIcon(icon);
        addView(menuItem, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
        menuItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuItem.hasSubMenu()) {
                    menuItem.showSubMenu();
                } else {
                    parentActionBar.onItemClick(id);
                }
            }
        });
        return menuItem;
    }
}
