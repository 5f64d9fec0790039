/*
 * Stores app settings and session values in the default SharedPreferences through one enum
 * instance, with a typed getter and setter for each key. load must run first, because it binds the
 * preferences and context that every other method reads. Calling any accessor before load fails
 * with a NullPointerException on the unset preferences field. Getters return a fixed fallback when
 * a key is absent, and setters open an editor, put one value and commit. getValues and
 * increaseValues build their keys at run time from VALUES plus a caller's suffix, while the theme
 * CSS pair uses the caller's string itself as the key.
 */
package com.valbevia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

/**
 * An enum with a single constant gives one process-wide holder; its fields are mutable, so every
 * caller shares whatever load last set.
 */
public enum AppPreferences {

    INSTANCE;

    /**
     * Keys under which each value is stored. Changing one of these strings makes values saved
     * under the old string unreachable, and the getters then return their defaults.
     */
    private static final String ENABLE_NOTIFICATIONS = "valbevia.enable_notifications";
    private static final String ENABLE_MESSAGES = "valbevia.enable_messages";
    private static final String NOTIFICATION_RINGTONE_KEY = "valbevia.general_ringtone";
    private static final String ENABLE_NOTIFICATION_SOUND_KEY = "valbevia.enable.notification.sound";
    private static final String VIBRATE = "valbevia.vibrate";
    private static final String FONT_SIZE = "valbevia.font.size";
    private static final String FONT_STYLE = "valbevia.font.style";
    private static final String COOCKIE = "valbevia.cookie";
    private static final String LAST_MESSENGER_TIME = "valbevia.last_message_time";
    private static final String KEY_PREF_WALLPAPERS = "valbevia.settings.wallpapers";
    /**
     * These keys are public so code outside this enum can refer to them directly; they must stay
     * equal to what the matching getters and setters use.
     */
    public static final String FIREBASE_TOKEN_KEY = "valbevia.firebase_token_key";
    public static final String REGISTER_NOTIFICATION_SUCCEED = "valbevia.register_user_notification_succeed";
    private static final String INTERVAL_NOTIFICATIONS = "valbevia.interval_pref";
    private static final String INSIDE_BROWSER = "valbevia.allow_inside";
    /**
     * These are suffixes, not full keys: getValues and increaseValues append them to VALUES, which
     * supplies the valbevia. prefix.
     */
    public static final String VALUES_SETTINGS = ".values.settings";
    public static final String VALUES_VIDEO = ".values.video";
    public static final String VALUES_PAGER_PHOTOS = ".values.pager.photos";
    public static final String VALUES_PHOTOS = ".values.photos";
    public static final String VALUES_ONEPAGE = ".values.onepages";
    public static final String VALUES_BROWSER = ".values.browser";
    public static final String VALUES_MESSENGER = ".values.messenger";
    public static final String VALUES_SLIDING = ".values.sliding";
    private static final String QUICK_BAR = "valbevia.quickbar";
    private static final String UPGRAGE_REMOVE_ADS_KEY = "valbevia.key.upgrade.remove.ads";
    private static final String APP_THEME = "valbevia.app.themes";
    private static final String DEFAULT_SECTION = "valbevia.default.section";
    private static final String CSS_MSG = "valbevia.css.msg";
    private static final String JAVASCRIPT_1 = "valbevia.javascript.1";
    private static final String JAVASCRIPT_2 = "valbevia.javascript.2";
    public static final String AD_TYPE = "valbevia.ads.type";
    private static final String OPEN_APP = "valbevia.count.open.apps";
    private static final String RATE_APP = "valbevia.rate_app";
    private static final String BUBBLE_COLORS = "valbevia.pref_message_bubble";
    private static final String CSS_THREAD_LIST = "valbevia.css.thread.list";
    private static final String CSS_FEEDS = "valbevia.css.feeds";
    private static final String CSS_THREAD_INFO = "valbevia.css.thread.info";
    private static final String CSS_BUDDYLIST = "valbevia.css.buddlylist";
    private static final String INTERVAL_NOTIFICATIONS_POSITION = "valbevia.interval_pref.position";
    private static final String CSS_ALL = "valbevia.css.all";
    private static final String FULL_NAME = "valbevia.fullname";
    private static final String USER_ID = "valbevia.userid";
    private static final String USER_NAME = "valbevia.username";
    private static final String LOCK_SECURITY = "valbevia.lock.security";
    private static final String LOCK_SECURITY_CODE = "valbevia.lock.security.code";
    private static final String BLOCK_IMAGES = "valbevia.block.images";
    private static final String ASK_TO_DOWNLOAD_VIDEO = "valbevia.ask.to.download.video";
    private static final String SHOW_FAB = "valbevia.show.fab";
    private static final String ENABLE_MESSAGE_SOUND_KEY = "valbevia.enable.message.sound";
    private static final String MESSAGE_RINGTONE_KEY = "valbevia.message_ringtone";
    public static final String LAST_TIME_UPDATE_COOKIE = "valbevia.last_time_update_cookie";
    private static final String SHARE_FACEBOOK = "valbevia.share.facebook";
    public static final String HOLIDAYS = "valbevia.holidays";
    private static final String IS_FIRST = "valbevia.is.first";
    private static final String SHARE_UNIX_TIME = "valbevia.share.unixtime";
    public static final String SUPPORT_PRO = "valbevia.suppport.pro";
    private static final String LAST_NOTIFICATION_TIME = "valbevia.last_notification_time";
    /**
     * Prefix for the per-type counters; a counter key is this string followed by one of the
     * VALUES_ suffixes, or by any other string a caller passes.
     */
    private static final String VALUES = "valbevia.values";

    /**
     * Stays null until load runs, and every accessor dereferences it without a check.
     */
    private SharedPreferences preferences;
    /**
     * Holds the context passed to load exactly as given; no method in this enum reads it.
     */
    public Context applicationContext;

    /**
     * Must be called before any getter or setter. Calling it again replaces both fields, and later
     * calls then use the new preferences.
     */
    public static void load(Context context){
        INSTANCE.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        INSTANCE.applicationContext = context;
    }

    /**
     * Falls back to a fixed string when setAdType has never stored a value.
     */
    public String getAdType() {
       return preferences.getString(AppPreferences.AD_TYPE, "Admob");
    }

    /**
     * The fallback is the literal 0xff0781F8, and any int passed to setBubbleColors replaces it
     * with no range check.
     */
    public int getBubbleColors() {
        return preferences.getInt(BUBBLE_COLORS, 0xff0781F8);
    }

    /**
     * Returns null when no cookie is stored, including after setCookie(null), because putString
     * with null removes the key.
     */
    public String getCookie() {
       return preferences.getString(COOCKIE, null);
    }

    /**
     * Zero until increaseOpenApps has run at least once.
     */
    public int getCountOpenApps() {
        return preferences.getInt(OPEN_APP, 0);
    }

    /**
     * All the CSS getters fall back to null, so a caller must treat null as meaning no stored
     * style.
     */
    public String getCssAll() {
        return preferences.getString(AppPreferences.CSS_ALL, null);
    }

    public String getCssBuddylist() {
        return preferences.getString(AppPreferences.CSS_BUDDYLIST, null);
    }

    public String getCssFeeds() {
        return preferences.getString(AppPreferences.CSS_FEEDS, null);
    }

    public String getCssMsg() {
        return preferences.getString(CSS_MSG, null);
    }
    
    public String getCssThreadInfo() {
        return preferences.getString(AppPreferences.CSS_THREAD_INFO, null);
    }

    public String getCssThreadList() {
        return preferences.getString(AppPreferences.CSS_THREAD_LIST, null);
    }

    /**
     * Falls back to 0 when no section was saved.
     */
    public int getDefaultSection() {
        return preferences.getInt(DEFAULT_SECTION, 0);
    }

    public String getFbDtsg() {
        // This key has no "valbevia." prefix. setFbDtsg writes the same literal, so the two must
        // change together.
        return preferences.getString("fb_dtsg", null);
    }

    public String getFirebaseToken() {
        return preferences.getString(FIREBASE_TOKEN_KEY, null);
    }

    /**
     * Font size falls back to 1 and font style to 0; both are int codes the caller defines, stored
     * unchanged with no range check.
     */
    public int getFontSize() {
        return preferences.getInt(FONT_SIZE, 1);
    }

    public int getFontStyle() {
        return preferences.getInt(FONT_STYLE, 0);
    }

    public String getFullName() {
       return preferences.getString(FULL_NAME, null);
    }

    /**
     * Falls back to 5 * 60 * 1000 = 300000. Only putLong writes this key here; reading it with
     * getLong after an int had been stored under it would throw ClassCastException.
     */
    public long getIntervalNotifications() {
        return preferences.getLong(AppPreferences.INTERVAL_NOTIFICATIONS, 5 * 60 * 1000);
    }

    /**
     * The position is stored apart from the interval value and nothing here links the two, so
     * updating one leaves the other unchanged; falls back to 1.
     */
    public int getIntervalNotificationsPosition() {
        return preferences.getInt(INTERVAL_NOTIFICATIONS_POSITION, 1);
    }

    /**
     * Both script getters return null until a script is stored.
     */
    public String getJavascript1() {
        return preferences.getString(JAVASCRIPT_1, null);
    }

    public String getJavascript2() {
        return preferences.getString(JAVASCRIPT_2, null);
    }

    /**
     * These three timestamps read 0 until their setters first run, so 0 means never recorded.
     */
    public long getLastMessageTime() {
        return preferences.getLong(LAST_MESSENGER_TIME, 0);
    }

    public long getLastNotificationTime(){
        return preferences.getLong(LAST_NOTIFICATION_TIME, 0);
    }

    public long getLastTimeUpdateCookie() {
        return preferences.getLong(LAST_TIME_UPDATE_COOKIE, 0);
    }

    /**
     * Null when no code has been stored or after setLockSecurityCode(null).
     */
    public String getLockSecurityCode() {
        return preferences.getString(LOCK_SECURITY_CODE, null);
    }

    /**
     * The fallback is rebuilt on every call from the system default notification sound, so both
     * ringtone getters share it. Java evaluates the argument first, so the fallback is built even
     * when a stored value exists.
     */
    public String getMessageRingtone() {
        return preferences.getString(MESSAGE_RINGTONE_KEY, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    public String getNotificationRingtone() {
        return preferences.getString(NOTIFICATION_RINGTONE_KEY, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    public long getShareUnixLastTime() {
       return preferences.getLong(SHARE_UNIX_TIME, 0);
    }

    /**
     * Uses section itself as the key, with no prefix, so a section string equal to another key in
     * this enum would read that entry; returns null if nothing was saved.
     */
    public String getThemeUrlCss(String section) {
       return preferences.getString(section, null);
    }

    /**
     * Theme and wallpaper positions both fall back to 0.
     */
    public int getThemes() {
       return preferences.getInt(APP_THEME, 0);
    }

    public String getUserId() {
        return preferences.getString(USER_ID, null);
    }

    public String getUserName() {
       return preferences.getString(USER_NAME, null);
    }

    public int getValues(String type) {
        // The key is VALUES followed by type. For example, type VALUES_VIDEO gives
        // "valbevia.values.values.video". A type never incremented returns 0.
        return preferences.getInt(AppPreferences.VALUES + type, 0);
    }

    public int getWallpepers() {
        return preferences.getInt(KEY_PREF_WALLPAPERS, 0);
    }

    /**
     * Reads the stored count (0 if absent), adds one and commits, so the first call stores 1 and
     * the fifth stores 5. At Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
     */
    public void increaseOpenApps() {
        int count = getCountOpenApps();
        count++;
        preferences.edit().putInt(OPEN_APP, count).commit();
    }

    /**
     * Uses the same read, add and commit steps as increaseOpenApps, but on the composed key. For
     * example, two calls with VALUES_PHOTOS leave 2 under VALUES + VALUES_PHOTOS, and other types
     * keep their own counts.
     */
    public void increaseValues(String type) {
        int count = getValues(type);
        count++;
        preferences.edit().putInt(AppPreferences.VALUES + type, count).commit();
    }

    /**
     * Falls back to true, as do most of the flags below; isBlockImages, isLockSecurity, isQuicbar,
     * isRateApp, isRegisterPushUserSucceed and isUpgraded fall back to false.
     */
    public boolean isAllowInside() {
        return preferences.getBoolean(INSIDE_BROWSER, true);
    }

    public boolean isAskToDownloadVideo() {
        return preferences.getBoolean(ASK_TO_DOWNLOAD_VIDEO, true);
    }

    public boolean isBlockImages() {
        return preferences.getBoolean(BLOCK_IMAGES, false);
    }

    public boolean isEnableMessages() {
        return preferences.getBoolean(ENABLE_MESSAGES, true);
    }

    public boolean isEnableMessagesSounds() {
        return preferences.getBoolean(ENABLE_MESSAGE_SOUND_KEY, true);
    }

    public boolean isEnableNotifications() {
       return preferences.getBoolean(ENABLE_NOTIFICATIONS, true);
    }

    public boolean isEnableNotificationsSounds() {
        return preferences.getBoolean(ENABLE_NOTIFICATION_SOUND_KEY, true);
    }

    public boolean isEnableVibrate() {
       return preferences.getBoolean(VIBRATE, true);
    }

    /**
     * Reads IS_FIRST, which stays true until setIsFirst(false) is stored.
     */
    public boolean isFist() {
        return preferences.getBoolean(AppPreferences.IS_FIRST, true);
    }

    public boolean isHolidays() {
        return preferences.getBoolean(AppPreferences.HOLIDAYS, true);
    }

    public boolean isLockSecurity() {
        return preferences.getBoolean(LOCK_SECURITY, false);
    }

    public boolean isQuicbar() {
        return preferences.getBoolean(QUICK_BAR, false);
    }

    public boolean isRateApp() {
        return preferences.getBoolean(RATE_APP, false);
    }

    public boolean isRegisterPushUserSucceed() {
        return preferences.getBoolean(REGISTER_NOTIFICATION_SUCCEED, false);
    }

    public boolean isShowFab() {
        return preferences.getBoolean(SHOW_FAB, true);
    }

    public boolean isSupportPro() {
        return preferences.getBoolean(AppPreferences.SUPPORT_PRO, true);
    }

    /**
     * Once setUpgraded has run this returns true from then on, since no method here writes false
     * to this key.
     */
    public boolean isUpgraded() {
        return preferences.getBoolean(UPGRAGE_REMOVE_ADS_KEY, false);
    }

    /**
     * Each setter opens a fresh editor, puts one value and calls commit, which writes to disk
     * synchronously on the calling thread before returning. The result of commit is not passed
     * back to the caller.
     */
    public void setAdType(String adType) {
        preferences.edit().putString(AppPreferences.AD_TYPE, adType).commit();
    }

    public void setAllowInside(boolean enable) {
        preferences.edit().putBoolean(INSIDE_BROWSER, enable).commit();
    }

    public void setAskToDownloadVideo(boolean ask) {
        preferences.edit().putBoolean(ASK_TO_DOWNLOAD_VIDEO, ask).commit();
    }

    public void setBlockImages(boolean blockImages) {
        preferences.edit().putBoolean(BLOCK_IMAGES, blockImages).commit();
    }

    public void setBubbleColors(int color) {
        preferences.edit().putInt(BUBBLE_COLORS, color).commit();
    }

    /**
     * Passing null removes the key, so getCookie returns null again afterwards.
     */
    public void setCookie(String cookie) {
        preferences.edit().putString(COOCKIE, cookie).commit();
    }

    public void setCssAll(String css) {
        preferences.edit().putString(AppPreferences.CSS_ALL, css).commit();
    }

    public void setCssBuddylist(String css) {
        preferences.edit().putString(AppPreferences.CSS_BUDDYLIST, css).commit();
    }

    public void setCssFeeds(String css) {
        preferences.edit().putString(AppPreferences.CSS_FEEDS, css).commit();
    }

    public void setCssMsg(String css) {
        preferences.edit().putString(CSS_MSG, css).commit();
    }

    public void setCssThreadInfo(String css) {
        preferences.edit().putString(AppPreferences.CSS_THREAD_INFO, css).commit();
    }

    public void setCssThreadList(String css) {
        preferences.edit().putString(AppPreferences.CSS_THREAD_LIST, css).commit();
    }

    public void setDefaultSection(int section) {
        preferences.edit().putInt(DEFAULT_SECTION, section).commit();
    }

    public void setEnableMessages(boolean enable) {
        preferences.edit().putBoolean(ENABLE_MESSAGES, enable).commit();
    }

    public void setEnableMessagesSounds(boolean enable) {
        preferences.edit().putBoolean(ENABLE_MESSAGE_SOUND_KEY, enable).commit();
    }

    public void setEnableNotifications(boolean enable) {
        preferences.edit().putBoolean(ENABLE_NOTIFICATIONS, enable).commit();
    }

    public void setEnableNotificationsSounds(boolean enable){
        preferences.edit().putBoolean(ENABLE_NOTIFICATION_SOUND_KEY, enable).commit();
    }

    public void setEnableVibrate(boolean enable) {
        preferences.edit().putBoolean(VIBRATE, enable).commit();
    }

    /**
     * Writes to the same unprefixed literal key that getFbDtsg reads; null removes it.
     */
    public void setFbDtsg(String fbDtsg) {
        preferences.edit().putString("fb_dtsg", fbDtsg).commit();
    }

    public void setFirebaseToken(String token) {
        preferences.edit().putString(FIREBASE_TOKEN_KEY, token).commit();
    }

    public void setFontSize(int size) {
        preferences.edit().putInt(FONT_SIZE, size).commit();
    }

    public void setFontStyle(int style) {
        preferences.edit().putInt(FONT_STYLE, style).commit();
    }

    public void setFullName(String name) {
        preferences.edit().putString(FULL_NAME, name).commit();
    }

    public void setHolidays(boolean enable) {
        preferences.edit().putBoolean(AppPreferences.HOLIDAYS, enable).commit();
    }

    /**
     * Stores the interval as a long so that getIntervalNotifications can read it with getLong.
     */
    public void setIntervalNotifications(long time) {
        preferences.edit().putLong(INTERVAL_NOTIFICATIONS, time).commit();
    }

    public void setIntervalNotificationsPosition(int position) {
        preferences.edit().putInt(INTERVAL_NOTIFICATIONS_POSITION, position).commit();
    }

    public void setIsFirst(boolean enable) {
        preferences.edit().putBoolean(IS_FIRST, enable).commit();
    }

    public void setJavascript1(String javascript) {
        preferences.edit().putString(JAVASCRIPT_1, javascript).commit();
    }

    public void setJavascript2(String javascript) {
        preferences.edit().putString(JAVASCRIPT_2, javascript).commit();
    }

    public void setLastMessageTime(long time) {
        preferences.edit().putLong(LAST_MESSENGER_TIME, time).commit();
    }

    public void setLastNotificationTime(long time) {
        preferences.edit().putLong(LAST_NOTIFICATION_TIME, time).commit();
    }

    public void setLastTimeUpdateCookie(long time) {
        preferences.edit().putLong(LAST_TIME_UPDATE_COOKIE, time).commit();
    }

    public void setLockSecurity(boolean enable) {
        preferences.edit().putBoolean(LOCK_SECURITY, enable).commit();
    }

    /**
     * Stores the code string as given; neither a null nor an empty code is rejected here.
     */
    public void setLockSecurityCode(String code) {
        preferences.edit().putString(LOCK_SECURITY_CODE, code).commit();
    }

    /**
     * Any string is stored. Null removes the key, so the getter falls back to the system default
     * sound.
     */
    public void setMessageRingtone(String uri) {
        preferences.edit().putString(MESSAGE_RINGTONE_KEY, uri).commit();
    }

    public void setNotificationRingtone(String uri) {
        preferences.edit().putString(NOTIFICATION_RINGTONE_KEY, uri).commit();
    }

    public void setQuickBar(boolean enable) {
        preferences.edit().putBoolean(QUICK_BAR, enable).commit();
    }

    public void setRateApp(boolean enable) {
        preferences.edit().putBoolean(RATE_APP, enable).commit();
    }

    public void setRegisterPushUserSucceed(boolean enable) {
        preferences.edit().putBoolean(REGISTER_NOTIFICATION_SUCCEED, enable).commit();
    }

    public void setShareUnixTimeStamp(long timeStamp) {
        preferences.edit().putLong(SHARE_UNIX_TIME, timeStamp).commit();
    }

    public void setShowFab(boolean enable) {
        preferences.edit().putBoolean(SHOW_FAB, enable).commit();
    }

    public void setSupportPro(boolean enable) {
        preferences.edit().putBoolean(AppPreferences.SUPPORT_PRO, enable).commit();
    }

    /**
     * Writes under the raw section string, the same key that getThemeUrlCss reads.
     */
    public void setThemeUrlCss(String section, String url) {
        preferences.edit().putString(section, url).commit();
    }

    public void setThemes(int position) {
        preferences.edit().putInt(APP_THEME, position).commit();
    }

    /**
     * Takes no argument and only ever writes true.
     */
    public void setUpgraded() {
        preferences.edit().putBoolean(UPGRAGE_REMOVE_ADS_KEY, true).commit();
    }

    public void setUserId(String id) {
        preferences.edit().putString(USER_ID, id).commit();
    }

    public void setUserName(String name) {
        preferences.edit().putString(USER_NAME, name).commit();
    }

    /**
     * Has the same effect as the one-line setters, written with an explicit editor variable.
     */
    public void setWallpepers(int position) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(KEY_PREF_WALLPAPERS, position);
        edit.commit();
    }

}
