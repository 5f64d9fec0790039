package com.valbevia;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Constants {

    /**
     * Chat wallpapers, indexed by AppPreferences.getWallpepers(); the picker in WallpapersActivity
     * lists them in this order.
     */
    public static final List<Integer> WALLPAPERS = Collections.unmodifiableList(Arrays.asList(
            R.drawable.bg0,
            R.drawable.bg1,
            R.drawable.bg2,
            R.drawable.bg3,
            R.drawable.bg4,
            R.drawable.bg5,
            R.drawable.bg6
    ));
}
