/*
 * Shows the settings screen, copies stored preferences into its widgets and writes changes back
 * through AppPreferences.INSTANCE. onCreate applies the stored theme, binds the views, routes the
 * settings rows to onClick and fills the checkboxes, row visibility and summary labels. A row
 * click does one of three things: it toggles a flag and redraws the checkboxes; it opens a choice
 * dialog whose pick goes through actionSettings and then updateSettingsValues; or it starts a
 * picker or PIN screen whose result arrives in onActivityResult. Notification and sync changes
 * also start, restart or stop ReadRssService and reschedule alarms. A visit counter raised in
 * onCreate decides in onDestroy whether an interstitial ad is loaded.
 */
package com.valbevia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.event.UiEvent;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;
import com.valbevia.receiver.BootCompletedIntentReceiver;
import com.valbevia.services.FastServerConnection;
import com.valbevia.services.ReadRssService;
import com.valbevia.utils.ToastAdListener;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.ViewUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;

/**
 * One click listener serves every row registered in setups, and onClick dispatches on the clicked
 * view's id.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * These are the request codes that onActivityResult and onRequestPermissionsResult switch on.
     * The activity-result codes must differ from REQUEST_CODE_ENABLE and REQUEST_CODE_DISABLE so
     * that each result reaches its own case.
     */
    static final int REQUEST_STORAGE = 1;
    static final int REQUEST_RINGTONE_NOTIFY = 2;
    static final int REQUEST_RINGTONE_MESSAGE = 3;
    /**
     * Used only as the anchor view for the permission-denied Snackbar.
     */
    @BindView(R.id.root)
    View root;

    /**
     * Type codes carried from showAlertArrays to actionSettings, telling it which preference a
     * chosen index belongs to. Each value must be unique, because actionSettings tells them apart
     * in an if-else chain.
     */
    int SETTINGS_THEMES = 0, SETTINGS_FONTS = 1, SETTINGS_SECTION = 2, SETTINGS_SYNCS = 3, SETTINGS_FONTS_STYLE = 4;

    /**
     * The checkboxes only display state. Most are redrawn from preferences by setupsCheckbox after
     * a row click, and cBoxLock is also set by onActivityResult and onResume. The two sound boxes
     * also write back through their own listeners.
     */
    @BindView(R.id.pref_checkbox_open_links)
    CheckBox cBoxOpenLinks;
    @BindView(R.id.pref_checkbox_lock)
    CheckBox cBoxLock;
    @BindView(R.id.pref_checkbox_general_notification)
    CheckBox cBoxGeneralNotifications;
    @BindView(R.id.pref_checkbox_general_ringtone)
    CheckBox cBoxGeneralSounds;
    @BindView(R.id.pref_checkbox_message_notifications)
    CheckBox cBoxMessagesNotifications;
    @BindView(R.id.pref_checkbox_message_ringtone)
    CheckBox cBoxMessagesSounds;
    @BindView(R.id.pref_checkbox_vibrate)
    CheckBox cBoxVibrate;
    @BindView(R.id.pref_checkbox_quickbar)
    CheckBox cBoxQuickbar;
    @BindView(R.id.pref_checkbox_show_fab)
    CheckBox cBoxFab;
    /**
     * setupsSoundsView ties the visibility of these rows to the notification and message flags.
     */
    @BindView(R.id.pref_general_ringtone)
    RelativeLayout lnNotificationSounds;
    @BindView(R.id.pref_message_ringtone)
    RelativeLayout lnMessagesSounds;
    @BindView(R.id.pref_vibrate)
    RelativeLayout lnVibrations;
    @BindView(R.id.pref_sync_notifications)
    RelativeLayout lnSyncNotifications;
    /**
     * Summary labels that updateSettingsValues fills from the stored positions.
     */
    @BindView(R.id.pref_sry_fonts_size)
    TextView tvValueFonts;
    @BindView(R.id.pref_sry_fonts_style)
    TextView tvValueFontsStyle;
    @BindView(R.id.pref_sry_system_sync_settings)
    TextView tvValueSync;

    /**
     * Set to this activity in onCreate. showAlertArrays, actionSettings and logout read it, so
     * they depend on onCreate having run.
     */
    SettingsActivity context;

    public AlertListener listener;

    /**
     * Pairs the exit animation with the entry animation set in onCreate. It is called after
     * super.finish so it applies to this closing transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
    }

    /**
     * This runs again after each toggle, so the boxes keep matching the stored flags. The two
     * sound listeners are attached after setChecked, so the first call does not write anything
     * back. On later calls the listeners from the previous call are still attached, but they fire
     * only if a box's state changes, and they then store the value just read. Each
     * setOnCheckedChangeListener call replaces the previous listener rather than adding another.
     */
    void setupsCheckbox() {
        cBoxOpenLinks.setChecked(AppPreferences.INSTANCE.isAllowInside());
        cBoxLock.setChecked(AppPreferences.INSTANCE.isLockSecurity());
        cBoxGeneralNotifications.setChecked(AppPreferences.INSTANCE.isEnableNotifications());
        cBoxMessagesNotifications.setChecked(AppPreferences.INSTANCE.isEnableMessages());
        cBoxGeneralSounds.setChecked(AppPreferences.INSTANCE.isEnableNotificationsSounds());
        cBoxMessagesSounds.setChecked(AppPreferences.INSTANCE.isEnableMessagesSounds());
        cBoxVibrate.setChecked(AppPreferences.INSTANCE.isEnableVibrate());
        cBoxQuickbar.setChecked(AppPreferences.INSTANCE.isQuicbar());
        cBoxFab.setChecked(AppPreferences.INSTANCE.isShowFab());
        cBoxGeneralSounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.INSTANCE.setEnableNotificationsSounds(isChecked);
            }
        });
        cBoxMessagesSounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.INSTANCE.setEnableMessagesSounds(isChecked);
            }
        });
    }

    /**
     * Each sound row follows its own flag, while the vibration and sync rows show when either flag
     * is on. Example: with notifications on and messages off, the notification sound row shows,
     * the message sound row is hidden, and vibration and sync stay visible.
     */
    void setupsSoundsView() {
        lnNotificationSounds.setVisibility(AppPreferences.INSTANCE.isEnableNotifications() ? View.VISIBLE : View.GONE);
        lnMessagesSounds.setVisibility(AppPreferences.INSTANCE.isEnableMessages() ? View.VISIBLE : View.GONE);

        if (!AppPreferences.INSTANCE.isEnableNotifications() &&
                !AppPreferences.INSTANCE.isEnableMessages()) {
            lnVibrations.setVisibility(View.GONE);
            lnSyncNotifications.setVisibility(View.GONE);
        } else {
            lnVibrations.setVisibility(View.VISIBLE);
            lnSyncNotifications.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds and shows the dialog on the UI thread, so it can be called from any thread. Only the
     * positive button reaches the listener, and a null listener makes that button do nothing. The
     * negative button just closes the dialog.
     */
    void showAlert(final int title, final int message, final int yes, final int no, final AlertListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null)
                                    listener.yesOnClick();
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
            }
        });

    }


    /**
     * items are the labels shown and itemsValues the matching values, indexed in parallel, and
     * position preselects the current choice. A pick closes the dialog, passes the index and type
     * to actionSettings, and then refreshes the summary labels so they show the new value.
     */
    void showAlertArrays(final int title, final CharSequence[] items, final CharSequence[] itemsValues, final int position, final int type) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Uses the context field, which onCreate sets before any row can be clicked.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);

                builder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        actionSettings(type, which, itemsValues);
                        updateSettingsValues();
                    }
                })
                        .setNegativeButton(R.string.lbl_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

            }
        });

    }

    /**
     * Each id here must exist in activity_settings, because findViewById returns null for a
     * missing id and the chained setOnClickListener call would then throw. The method ends by
     * filling the summary labels, which needs the bound TextViews, so it must run after
     * ButterKnife.bind.
     */
    void setups() {
        findViewById(R.id.pref_open_links).setOnClickListener(this);
        findViewById(R.id.pref_fonts_size).setOnClickListener(this);
        findViewById(R.id.pref_fonts_style).setOnClickListener(this);
        findViewById(R.id.pref_lock).setOnClickListener(this);
        findViewById(R.id.pref_quickbar).setOnClickListener(this);
        findViewById(R.id.pref_show_fab).setOnClickListener(this);
        findViewById(R.id.pref_general_notification).setOnClickListener(this);
        findViewById(R.id.pref_general_ringtone).setOnClickListener(this);
        findViewById(R.id.pref_message_notifications).setOnClickListener(this);
        findViewById(R.id.pref_message_ringtone).setOnClickListener(this);
        findViewById(R.id.pref_vibrate).setOnClickListener(this);
        findViewById(R.id.pref_sync_notifications).setOnClickListener(this);
        findViewById(R.id.pref_about_apps).setOnClickListener(this);
        findViewById(R.id.pref_write_review).setOnClickListener(this);
        findViewById(R.id.pref_logout).setOnClickListener(this);
        findViewById(R.id.pref_chat_background).setOnClickListener(this);

        updateSettingsValues();
    }

    /**
     * Each branch writes the new index only when it differs from the stored one. Only then does it
     * post its UiEvent on the default EventBus so other parts of the app can react, and picking
     * the current value does nothing. For SETTINGS_SYNCS, values is read at the same index, so the
     * label and value arrays must share order and length.
     */
    void actionSettings(int type, int position, CharSequence[] values) {

        if (type == SETTINGS_THEMES) {

            if (position != AppPreferences.INSTANCE.getThemes()) {
                AppPreferences.INSTANCE.setThemes(position);
                EventBus.getDefault().post(new UiEvent.UpdateThemeEvent());
            }

        } else if (type == SETTINGS_SECTION) {

            if (position != AppPreferences.INSTANCE.getDefaultSection()) {
                AppPreferences.INSTANCE.setDefaultSection(position);
                EventBus.getDefault().post(new UiEvent.SectionUpdateEvent());
            }
        } else if (type == SETTINGS_FONTS) {
            if (position != AppPreferences.INSTANCE.getFontSize()) {
                AppPreferences.INSTANCE.setFontSize(position);
                EventBus.getDefault().post(new UiEvent.UpdateTextSizeEvent());
            }
        } else if (type == SETTINGS_FONTS_STYLE) {
            if (position != AppPreferences.INSTANCE.getFontStyle()) {
                AppPreferences.INSTANCE.setFontStyle(position);
                EventBus.getDefault().post(new UiEvent.UpdateTextStyleEvent());
            }
        } else if (type == SETTINGS_SYNCS) {
            if (position != AppPreferences.INSTANCE.getIntervalNotificationsPosition()) {
                AppPreferences.INSTANCE.setIntervalNotificationsPosition(position);
                // The chosen value string must parse as a long, or Long.valueOf throws
                // NumberFormatException. Example: picking index 2 where values[2] is "60" stores
                // position 2 and interval 60.
                AppPreferences.INSTANCE.setIntervalNotifications(Long.valueOf(values[position].toString()));

                Intent intent = new Intent(context, ReadRssService.class);

                // The service is restarted for the new interval only when at least one
                // notification kind is enabled. Otherwise only the preferences change.
                if (AppPreferences.INSTANCE.isEnableNotifications() ||
                        AppPreferences.INSTANCE.isEnableMessages()) {

                    // Stopping before starting sends the service through a fresh start instead of
                    // only handing it another start command.
                    context.stopService(intent);
                    context.startService(intent);

                    BootCompletedIntentReceiver.scheduleAlarms(ValbeViaApp.getContext(), false);

                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        setThemes();

        super.onCreate(savedInstanceState);

        // Sets the entry animation, and finish sets the matching exit animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);

        setContentView(R.layout.activity_settings);

        // Binding must come before setups, setupsCheckbox and setupsSoundsView, because all three
        // read the bound view fields.
        ButterKnife.bind(this);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TrackerScreen.open(SettingsActivity.this, "SettingsActivity");

        // getSupportActionBar is checked for null. When it is present, the up arrow is shown and
        // onOptionsItemSelected handles it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        context = SettingsActivity.this;

        setups();
        setupsCheckbox();
        setupsSoundsView();

        // Counts visits to this screen under the key that onDestroy reads when deciding whether to
        // load an ad.
        AppPreferences.INSTANCE.increaseValues(".values.settings");

        // Creates mInterstitial here so onDestroy can load an ad into it.
        initAds();

    }

    /**
     * Created in initAds, whose listener shows the ad as soon as a load succeeds. The load itself
     * is started only from onDestroy.
     */
    InterstitialAd mInterstitial;

    void initAds() {
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitial.setAdListener(new ToastAdListener(this) {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                mInterstitial.show();
            }
        });
    }

    /**
     * Maps the stored theme index to a style: 0 and 3 give DefaultTheme, 1 gives BlackTheme and 2
     * gives DraculaTheme. For any other value setTheme is never called, and the activity keeps the
     * theme it already has.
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
     * Result codes for the PIN screen. onActivityResult handles both the same way, by flipping the
     * lock flag.
     */
    private static final int REQUEST_CODE_ENABLE = 611;
    private static final int REQUEST_CODE_DISABLE = 612;

    @Override
    public void onClick(View v) {

        // Built on every click, but only the notification and message cases use it, to start or
        // stop ReadRssService.
        Intent intent = new Intent(SettingsActivity.this, ReadRssService.class);

        switch (v.getId()) {
            case R.id.pref_open_links:

                // The simple toggles flip the stored flag and then redraw all checkboxes from
                // preferences.
                AppPreferences.INSTANCE.setAllowInside(!AppPreferences.INSTANCE.isAllowInside());
                setupsCheckbox();

                break;

            case R.id.pref_fonts_size:

                showAlertArrays(R.string.pref_choose_font_facebook,
                        getResources().getStringArray(R.array.pref_font_size),
                        getResources().getStringArray(R.array.pref_font_values),
                        AppPreferences.INSTANCE.getFontSize(), SETTINGS_FONTS);

                break;
            case R.id.pref_fonts_style:

                showAlertArrays(R.string.pref_choose_font_style,
                        getResources().getStringArray(R.array.pref_font_style),
                        getResources().getStringArray(R.array.pref_font_style_position),
                        AppPreferences.INSTANCE.getFontStyle(), SETTINGS_FONTS_STYLE);

                break;
            case R.id.pref_chat_background:
                startActivity(new Intent(SettingsActivity.this, WallpapersActivity.class));
                break;
            case R.id.pref_lock:

                // PIN screen type: 1 to disable the lock, 0 to set one up
                if (AppPreferences.INSTANCE.isLockSecurity()) {

                    Intent pinIntent = new Intent(SettingsActivity.this, CustomPinActivity.class);
                    pinIntent.putExtra("type", 1);
                    startActivityForResult(pinIntent, REQUEST_CODE_DISABLE);

                } else {

                    Intent pinIntent = new Intent(SettingsActivity.this, CustomPinActivity.class);
                    pinIntent.putExtra("type", 0);
                    startActivityForResult(pinIntent, REQUEST_CODE_ENABLE);

                }

                break;

            case R.id.pref_quickbar:

                // setupsQuickbar is given the flag's new value, read after the flip.
                AppPreferences.INSTANCE.setQuickBar(!AppPreferences.INSTANCE.isQuicbar());
                setupsCheckbox();

                ViewUtils.setupQuickbar(SettingsActivity.this, AppPreferences.INSTANCE.isQuicbar());

                break;

            case R.id.pref_show_fab:

                AppPreferences.INSTANCE.setShowFab(!AppPreferences.INSTANCE.isShowFab());
                setupsCheckbox();

                break;

            case R.id.pref_general_notification:

                // Traced after the toggle: with both flags on, the service restarts and alarms are
                // scheduled with false. With notifications on and messages off, the service starts
                // and alarms are scheduled with false. With both off, the service stops and alarms
                // are scheduled with true. With notifications off but messages on, neither branch
                // runs, so the service and alarms are left as they were.
                AppPreferences.INSTANCE.setEnableNotifications(!AppPreferences.INSTANCE.isEnableNotifications());

                setupsCheckbox();
                setupsSoundsView();

                if (AppPreferences.INSTANCE.isEnableNotifications() && AppPreferences.INSTANCE.isEnableMessages()) {
                    stopService(intent);
                    startService(intent);

                    BootCompletedIntentReceiver.scheduleAlarms(ValbeViaApp.getContext(), false);

                } else if (AppPreferences.INSTANCE.isEnableNotifications() || !AppPreferences.INSTANCE.isEnableMessages()) {

                    if (AppPreferences.INSTANCE.isEnableNotifications() && !AppPreferences.INSTANCE.isEnableMessages()) {

                        startService(intent);

                        BootCompletedIntentReceiver.scheduleAlarms(ValbeViaApp.getContext(), false);

                    } else {

                        stopService(intent);

                        BootCompletedIntentReceiver.scheduleAlarms(ValbeViaApp.getContext(), true);
                    }
                }

                // FastServerConnection is started with update_settings_action after every toggle,
                // whichever branch ran above.
                Intent updateserver = new Intent(context, FastServerConnection.class);
                updateserver.setAction("update_settings_action");
                context.startService(updateserver);
                break;

            case R.id.pref_general_ringtone:

                // Opens the system ringtone picker with the stored notification tone preselected.
                // The chosen URI is saved in onActivityResult under REQUEST_RINGTONE_NOTIFY.
                Intent intent_notify = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent_notify.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

                intent_notify.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

                intent_notify.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AppPreferences.INSTANCE.getNotificationRingtone()));

                startActivityForResult(intent_notify, REQUEST_RINGTONE_NOTIFY);

                break;

            case R.id.pref_message_notifications:

                // Mirrors the general notification case with the two flags swapped. Here, turning
                // messages off while notifications stay on leaves the service and alarms
                // untouched.
                AppPreferences.INSTANCE.setEnableMessages(!AppPreferences.INSTANCE.isEnableMessages());

                setupsCheckbox();
                setupsSoundsView();

                if (AppPreferences.INSTANCE.isEnableMessages() && AppPreferences.INSTANCE.isEnableNotifications()) {
                    stopService(intent);
                    startService(intent);

                    BootCompletedIntentReceiver.scheduleAlarms(ValbeViaApp.getContext(), false);

                } else if (AppPreferences.INSTANCE.isEnableMessages() || !AppPreferences.INSTANCE.isEnableNotifications()) {

                    if (AppPreferences.INSTANCE.isEnableMessages() && !AppPreferences.INSTANCE.isEnableNotifications()) {

                        startService(intent);

                        BootCompletedIntentReceiver.scheduleAlarms(ValbeViaApp.getContext(), false);

                    } else {

                        stopService(intent);
                        BootCompletedIntentReceiver.scheduleAlarms(ValbeViaApp.getContext(), true);
                    }
                }

                Intent updateservermessage = new Intent(context, FastServerConnection.class);
                updateservermessage.setAction("update_settings_action");
                context.startService(updateservermessage);

                break;

            case R.id.pref_message_ringtone:

                // Uses the same picker as the notification tone, but the result is stored as the
                // message ringtone through REQUEST_RINGTONE_MESSAGE.
                Intent intent_messages = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent_messages.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

                intent_messages.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

                intent_messages.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AppPreferences.INSTANCE.getMessageRingtone()));

                startActivityForResult(intent_messages, REQUEST_RINGTONE_MESSAGE);
                break;

            case R.id.pref_vibrate:

                AppPreferences.INSTANCE.setEnableVibrate(!AppPreferences.INSTANCE.isEnableVibrate());
                setupsCheckbox();

                break;

            case R.id.pref_sync_notifications:

                // The interval labels and their values come from two parallel arrays, and the
                // stored position preselects the current interval.
                showAlertArrays(R.string.pref_title_sync_frequency,
                        getResources().getStringArray(R.array.pref_sync_update_interval),
                        getResources().getStringArray(R.array.pref_sync_update_interval_values),
                        AppPreferences.INSTANCE.getIntervalNotificationsPosition(), SETTINGS_SYNCS);

                break;

            case R.id.pref_about_apps:

                // The message string is parsed as HTML so its markup is rendered in the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_about_apps)
                        .setMessage(Html.fromHtml(getString(R.string.pref_about_apps_developer)))
                        .setNegativeButton(android.R.string.ok, null)
                        .create()
                        .show();


                break;

            case R.id.pref_write_review:

                Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
                // Opens the address held in the get_app_store string with whichever app handles
                // ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.get_app_store))));

                break;

            case R.id.pref_logout:

                // This only asks for confirmation. The sign-out itself runs in the dialog's yes
                // handler.
                logout();
                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored. A picker closed without a choice keeps the old
        // tone, and a PIN screen closed without success keeps the lock state.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            String ringtone;

            switch (requestCode) {

                case REQUEST_RINGTONE_NOTIFY:

                    // A null picked URI leaves the stored tone unchanged.
                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (uri != null) {
                        ringtone = uri.toString();

                        AppPreferences.INSTANCE.setNotificationRingtone(ringtone);
                    }

                    break;

                case REQUEST_RINGTONE_MESSAGE:

                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (uri != null) {
                        ringtone = uri.toString();

                        AppPreferences.INSTANCE.setMessageRingtone(ringtone);
                    }

                    break;
                // Both PIN results flip the lock flag. A successful setup turns the lock on and a
                // successful disable turns it off, and the checkbox is then updated to match.
                case REQUEST_CODE_ENABLE:
                case REQUEST_CODE_DISABLE:

                    if (resultCode == Activity.RESULT_OK) {
                        boolean locked = AppPreferences.INSTANCE.isLockSecurity();
                        AppPreferences.INSTANCE.setLockSecurity(!locked);
                        cBoxLock.setChecked(AppPreferences.INSTANCE.isLockSecurity());
                    }
                    break;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_STORAGE:

                // Shows a Snackbar on root when the first requested permission was refused. A
                // grant needs no action here.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(root, getString(R.string.permission_denied), Snackbar.LENGTH_LONG).show();
                }

                break;

            default:
                // Request codes not handled above go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * Each label is found by using a stored position as an index into its string array, so a
     * stored position outside an array's range throws ArrayIndexOutOfBoundsException. Example:
     * font size position 1 shows the second entry of pref_font_size. The sync summary puts the
     * interval label into the pref_title_sync_frequency_sry format string.
     */
    void updateSettingsValues() {

        String[] fonts = getResources().getStringArray(R.array.pref_font_size);
        int currentFontSize = AppPreferences.INSTANCE.getFontSize();
        tvValueFonts.setText(fonts[currentFontSize]);

        fonts = getResources().getStringArray(R.array.pref_font_style);
        currentFontSize = AppPreferences.INSTANCE.getFontStyle();
        tvValueFontsStyle.setText(fonts[currentFontSize]);

        String[] intervals = getResources().getStringArray(R.array.pref_sync_update_interval);
        int currentIntervals = AppPreferences.INSTANCE.getIntervalNotificationsPosition();
        tvValueSync.setText(String.format(getResources().getString(R.string.pref_title_sync_frequency_sry), intervals[currentIntervals]));
    }

    /**
     * Callback for the positive button of showAlert.
     */
    public interface AlertListener {
        void yesOnClick();
    }

    /**
     * On API 22 and later, removeAllCookies runs asynchronously and flush writes the cleared store
     * to disk. Older versions go through CookieSyncManager, which needs createInstance before use
     * and a final sync to keep the removal.
     */
    public static void clearCookies(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

        } else {

            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * The sign-out steps run only when the user confirms.
     */
    void logout() {

        showAlert(R.string.pref_logout,
                R.string.alert_logout_messages,
                R.string.lbl_yes,
                R.string.lbl_no,
                new AlertListener() {
                    @Override
                    public void yesOnClick() {

                        // The server is told about the logout, with the stored user id passed
                        // under the facebookId extra. This happens before the local session is
                        // cleared, while the id is still readable.
                        Intent updateserver = new Intent(context, FastServerConnection.class);
                        updateserver.setAction("update_logout_action");
                        updateserver.putExtra("facebookId", AppPreferences.INSTANCE.getUserId());
                        context.startService(updateserver);

                        // Next the method clears the push registration flag, the session and the
                        // web cookies. It then stops ReadRssService and calls scheduleAlarms with
                        // true, as the notification toggles do when both flags are off.
                        AppPreferences.INSTANCE.setRegisterPushUserSucceed(false);

                        AppSession.CURRENT.logout();

                        clearCookies(SettingsActivity.this);
                        final Intent intent = new Intent(context, ReadRssService.class);
                        context.stopService(intent);

                        BootCompletedIntentReceiver.scheduleAlarms(context, true);
                        // finishAffinity closes this activity and the ones below it in its task.
                        // LoginActivity is then started from this finishing activity, so the login
                        // screen is what remains.
                        finishAffinity();

                        Intent loginIntent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back key, and other items get the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When no lock code is stored, the lock flag is forced off and the checkbox cleared, so
        // the lock cannot stay on without a code.
        if (TextUtils.isEmpty(AppPreferences.INSTANCE.getLockSecurityCode())) {
            AppPreferences.INSTANCE.setLockSecurity(false);
            cBoxLock.setChecked(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        int value = AppPreferences.INSTANCE.getValues(".values.settings");

        // An ad loads only on even, nonzero counts: visits 1 and 3 show none, visits 2 and 4 load
        // one. It also requires ValbeViaApp.isShowAds.
        if (value > 0 && value % 2 == 0 ) {
            if (ValbeViaApp.isShowAds) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // The load starts while this screen is being destroyed, and the listener set in
                // initAds shows the ad once it arrives.
                mInterstitial.loadAd(adRequest);
            }
        }
    }

}
