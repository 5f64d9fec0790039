/*
 * Shows one photo from the "url" extra full screen on black, with a see-through action bar on top
 * and a bottom bar holding a share button. onCreate builds the whole view tree in code and stores
 * the formatted url in a field that the copy, save and share actions all read later. Saving goes
 * through downloadPhoto, which on Android 6.0 and up first asks for storage write permission;
 * onRequestPermissionsResult then calls downloadPhoto again once it is granted. Each action
 * reports back through a Snackbar anchored on the bottom bar.
 */
package com.valbevia.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.utils.AndroidUtils;
import com.valbevia.utils.AppDevices;
import com.valbevia.utils.LocaleController;
import com.valbevia.utils.Utils;
import com.valbevia.views.actionbar.ActionBar;
import com.valbevia.views.actionbar.ActionBarMenu;
import com.valbevia.views.actionbar.ActionBarMenuItem;
import com.valbevia.views.actionbar.Theme;
import com.valbevia.views.components.LayoutHelper;
import com.squareup.picasso.Picasso;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen viewer for a single photo url passed in the "url" extra. It offers copy-link, save
 * and share actions, and "thread_name" (or else "title") is shown as the title.
 */
public class PhotoViewActivity extends BaseActivity {

    ActionBar actionBar;
    View fragmentView;
    FrameLayout bottomLayout;
    /**
     * Photo address after Utils.formatUrlPhoto; copy, share and download all use this value, while
     * the image itself is loaded from Utils.serverUrl of it.
     */
    String url;
    TextView nameTextView;
    TextView dateTextView;
    ImageView shareButton;
    /**
     * Taken from "thread_name" whenever that extra exists, even if empty, else from "title"; an
     * empty result makes the title fall back to the app name.
     */
    String thread_name;
    /**
     * Menu ids given to addSubItem and matched in onItemClick, where -1 closes the activity and 0
     * is the overflow item itself, so these must stay distinct from both.
     */
    private final static int save_photo = 3;
    private final static int copy_photo = 2;

    /**
     * Request code for the storage prompt; onRequestPermissionsResult switches on it to resume the
     * download.
     */
    static final int REQUEST_STORAGE = 1;


    /**
     * Sets or clears only the translucent status flag, keeping the window's other flags; onCreate
     * calls it only from KitKat on.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Queues the photo with the system DownloadManager into a subfolder of the public Pictures
     * directory. On 6.0 and up without permission it only asks for it and returns, and the
     * download then starts from onRequestPermissionsResult.
     */
    void downloadPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, REQUEST_STORAGE);
        } else {
            try {
                // The folder is made ahead of the request, whose destination names the same
                // subfolder.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MeetChat");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String name;
                // The extension is guessed from the url text, checking gif, png, then jpeg, else
                // jpg; for example "a.png?x=1" gives ".png", and a url holding ".gif" anywhere
                // gives ".gif" even if it also holds ".png".
                String extension = ".jpg";
                if (url.contains(".gif")) {
                    extension = ".gif";
                } else if (url.contains(".png")) {
                    extension = ".png";
                } else if (url.contains(".jpeg")) {
                    extension = ".jpeg";
                }
                // The current time in milliseconds keeps names apart between saves, giving names
                // like IMG_<millis>.png.
                name = "IMG_" + System.currentTimeMillis() + extension;

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "MeetChat" + File.separator + name)
                        .setTitle(name)
                        .setDescription(getString(R.string.context_save_image))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // enqueue returns at once, so the Snackbar reports that the download started;
                // completion is shown by the system notification.
                dm.enqueue(req);
                Snackbar.make(bottomLayout, getString(R.string.context_download_image_progress), Snackbar.LENGTH_SHORT).show();
            } catch (IllegalStateException e) {
                Snackbar.make(bottomLayout, getString(R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
            } catch (Exception e) {
                Snackbar.make(bottomLayout, getString(R.string.lbl_error), Snackbar.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Plays the exit animation on every finish, including the early one in onCreate when no url
     * was given.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
    }

    /**
     * Runtime check used only on 6.0 and up; older versions grant the permission at install time.
     */
    boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Translucent status is used only on phones from KitKat; the same test below decides
        // whether the action bar reserves room under the status bar, so the two must change
        // together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !AndroidUtils.isTablet()) {
            setTranslucentStatus(true);
        }
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);

        url = getIntent().getStringExtra("url");
        // With no url there is nothing to show, so the activity closes before any view is built.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        url = Utils.formatUrlPhoto(url);
        thread_name = getIntent().hasExtra("thread_name") ? getIntent().getStringExtra("thread_name") : getIntent().getStringExtra("title");
        actionBar = new ActionBar(this);
        actionBar.setBackgroundColor(0x7f000000);
        actionBar.setTitleColor(0xffffffff);
        actionBar.setBackButtonImage(R.drawable.sc_nav_back_shadow);
        actionBar.setAllowOverlayTitle(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !AndroidUtils.isTablet()) {
            actionBar.setOccupyStatusBar(true);
        } else {
            actionBar.setOccupyStatusBar(false);
        }

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                Log.e("MeetChat", "ID : " + id);
                // -1 is the back button; the other ids are the two overflow entries added below.
                if (id == -1) {
                    finish();
                } else if (id == copy_photo) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The url is copied as a Uri clip labelled "URI", not as plain text.
                    ClipData clip = ClipData.newUri(getContentResolver(), "URI", Uri.parse(url));
                    clipboard.setPrimaryClip(clip);
                    Snackbar.make(bottomLayout, getString(R.string.lbl_text_copied), Snackbar.LENGTH_SHORT).show();
                } else if (id == save_photo) {
                    downloadPhoto();
                }
            }
        });

        // The menu is created before its items are added to it.
        ActionBarMenu menu = actionBar.createMenu();

        actionBar.setTitle(TextUtils.isEmpty(thread_name) ? LocaleController.getString("AppName", R.string.app_name) : thread_name);
        ActionBarMenuItem item = menu.addItem(0, R.drawable.ic_menu_moreoverflow_mtrl_alpha);
        item.addSubItem(copy_photo, LocaleController.getString("Copy", R.string.context_copy_image_link));
        item.addSubItem(save_photo, LocaleController.getString("Save", R.string.context_save_image));


        fragmentView = new FrameLayout(this) {

            private boolean first = true;

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (changed) {
                    first = false;
                }
            }

        };
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(0xff000000);

        PhotoView photoView = new PhotoView(this);
        frameLayout.addView(photoView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Scales the image down to fit inside the device width and the device height less 56 dp;
        // centerInside keeps the aspect ratio.
        Picasso.with(this).load(Utils.serverUrl(url)).resize(AppDevices.getDeviceWidth(), AppDevices.getDeviceHeight() - AppDevices.dp(56)).centerInside().into(photoView);


        bottomLayout = new FrameLayout(this);
        bottomLayout.setBackgroundColor(0x7f000000);
        // The 48-high bottom bar is added after the photo, so it draws over the photo's lower
        // edge.
        frameLayout.addView(bottomLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.LEFT | Gravity.BOTTOM));
        shareButton = new ImageView(this);
        shareButton.setImageResource(R.drawable.ic_share);
        shareButton.setScaleType(ImageView.ScaleType.CENTER);
        shareButton.setBackgroundDrawable(Theme.createSelectorDrawable(0x40ffffff));
        // The share button takes a 50-wide slot on the right; the name and date labels keep right
        // margins of 60 and 50 so their text ends before it.
        bottomLayout.addView(shareButton, LayoutHelper.createFrame(50, LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSharePressed();
            }
        });


        nameTextView = new TextView(this);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameTextView.setTypeface(AndroidUtils.getTypeface("fonts/rmedium.ttf"));
        nameTextView.setSingleLine(true);
        nameTextView.setMaxLines(1);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        nameTextView.setTextColor(0xffffffff);
        nameTextView.setGravity(Gravity.LEFT);

        // Margins place the name 5 from the top of the bottom bar, and the date label below sits
        // at 25, under it.
        bottomLayout.addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 16.0f, 5.0f, 60.0f, 0.0f));

        dateTextView = new TextView(this);
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        dateTextView.setSingleLine(true);
        dateTextView.setMaxLines(1);
        dateTextView.setEllipsize(TextUtils.TruncateAt.END);
        dateTextView.setTextColor(0xffffffff);
        dateTextView.setTypeface(AndroidUtils.getTypeface("fonts/rmedium.ttf"));
        dateTextView.setGravity(Gravity.LEFT);
        bottomLayout.addView(dateTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 16.0f, 25.0f, 50.0f, 0.0f));

        // Added last, so the action bar draws over both the photo and the bottom bar.
        frameLayout.addView(actionBar);

        // The frame becomes the content only after all children are in place.
        setContentView(fragmentView);

    }


    /**
     * Only REQUEST_STORAGE is handled here and anything else goes to the superclass; an empty
     * grantResults, as when the prompt is cancelled, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_STORAGE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPhoto();
                } else {
                    Snackbar.make(bottomLayout, getString(R.string.permission_denied), Snackbar.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


    }

    /**
     * Sends the url as plain text through ACTION_SEND; the image data itself is not attached.
     */
    void onSharePressed() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }
}
