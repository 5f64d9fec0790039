/*
 * Shows the login screen, which is a full-screen three-page tutorial with dot indicators, a skip
 * button and a login button, unless a stored session cookie still holds, in which case it goes
 * straight to MessengerActivity. onCreate binds the views and starts a background update check. It
 * then writes the stored cookie into the web cookie store and reads it back, and that read decides
 * between goHome and setting up the tutorial. CheckUpdateNewAppAsync fetches a JSON config, saves
 * flags to AppPreferences and can show a blocking update dialog. IntroPageTransformer animates
 * each page's views by its scroll offset, and TutorialFragmentAdapter builds the pages from the
 * two parallel string-id arrays.
 */
package com.valbevia.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;
import com.valbevia.services.FastServerConnection;
import com.valbevia.ui.fragment.DialogLoginFragment;
import com.valbevia.ui.fragment.TutorialFragment;
import com.valbevia.utils.AndroidUtils;
import com.valbevia.utils.Connectivity;
import com.valbevia.utils.LocaleController;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utils;

import java.util.Random;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    @BindView(R.id.viewpager_tutorial)
    ViewPager pager;
    @BindView(R.id.skip_tutorial_btn)
    Button skipButton;
    @BindView(R.id.indicator1)
    ImageButton indicator1;
    @BindView(R.id.indicator2)
    ImageButton indicator2;
    @BindView(R.id.indicator3)
    ImageButton indicator3;
    @BindView(R.id.viewPagerCountDots)
    LinearLayout viewPagerCountDots;

    @BindView(R.id.login_button)
    Button loginButton;

    CookieSyncManager mCookieSyncManager = null;




    /**
     * Parallel arrays: index i holds page i's description and title, so both must have the same
     * length, and textIds.length sets the page count.
     */
    public static final int[] textIds = new int[]{R.string.description1, R.string.description2, R.string.description3};
    public static final int[] titleIds = new int[]{R.string.title1, R.string.title2, R.string.title3};

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A newly delivered intent finishes the activity unless it carries Exit set to false,
        // because the default read here is true.
        if (intent.getBooleanExtra("Exit", true))
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before super.onCreate and setContentView, because window
        // features cannot be requested once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        // Fills the @BindView fields through the generated binder, so it must run after
        // setContentView and before any use of pager, skipButton or the indicators.
        ButterKnife.bind(this);

        if (getIntent() != null) {
            // Here the default is false, so only an explicit Exit=true closes the screen; the code
            // below still runs, because finish only schedules the close.
            if (getIntent().getBooleanExtra("Exit", false)) {
                finish();
            }
        }

        TrackerScreen.open(this, "LoginActivity");
        // Runs off the main thread. Its result reaches onPostExecute later, possibly after goHome
        // has already finished this activity.
        new CheckUpdateNewAppAsync().execute();

        mCookieSyncManager = CookieSyncManager.createInstance(this);
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);

        // Reload the remote config on first launch and otherwise at random on some launches
        final int randomNumber = new Random().nextInt(10);
        // nextInt(10) gives a value from 0 to 9, so matching 2 or 8 gives a non-first launch a
        // 2-in-10 chance of a reload.
        if (AppPreferences.INSTANCE.isFist() || randomNumber == 2 || randomNumber == 8)
            Utils.loadRemoteConfig();

        // A stored cookie only counts after a round trip through the web cookie store: the user id
        // is taken from it first, then the cookie is written, synced and read back.
        if (!TextUtils.isEmpty(AppSession.CURRENT.getCookie())) {
            String cookie = AppSession.CURRENT.getCookie();
            final String userId = Utils.getUserIdFromCookie(cookie);
            if (!TextUtils.isEmpty(userId))
                AppSession.CURRENT.setUserId(userId);
            mCookieManager.setCookie("https://m.facebook.com", cookie);
            mCookieSyncManager.sync();

            // Without a user cookie the stored session is no longer valid
            cookie = mCookieManager.getCookie("https://m.facebook.com");
            if (cookie == null || !cookie.contains("c_user")) {
                AppSession.CURRENT.logout();
                SettingsActivity.clearCookies(LoginActivity.this);
            } else {
                // Saves the value read back from the store, not the original stored string, and
                // then leaves for the home screen.
                AppSession.CURRENT.setCookie(cookie);
                goHome();
            }
        }
        // Checked again instead of using an else, because the branch above may have changed the
        // stored session after the first check passed.
        if (TextUtils.isEmpty(AppSession.CURRENT.getCookie())) {
            // The tutorial is wired up when no session is stored, or the stored one was logged out.
            TutorialFragmentAdapter tutorialFragmentAdapter = new TutorialFragmentAdapter(getSupportFragmentManager());
            pager.setAdapter(tutorialFragmentAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Pages 0 and 1 show the dots and the skip button, hide login and highlight
                    // the current page's dot. Page 2 hides the dots and skip and shows login. Any
                    // other position changes nothing, which matches the adapter's three pages.
                    if (position == 0) {
                        viewPagerCountDots.setVisibility(View.VISIBLE);
                        skipButton.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.GONE);
                        indicator1.setImageResource(R.drawable.selected_dot);
                        indicator2.setImageResource(R.drawable.non_selected_dot);
                        indicator3.setImageResource(R.drawable.non_selected_dot);
                    } else if (position == 1) {
                        viewPagerCountDots.setVisibility(View.VISIBLE);
                        skipButton.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.GONE);
                        indicator1.setImageResource(R.drawable.non_selected_dot);
                        indicator2.setImageResource(R.drawable.selected_dot);
                        indicator3.setImageResource(R.drawable.non_selected_dot);
                    } else if (position == 2) {
                        viewPagerCountDots.setVisibility(View.GONE);
                        skipButton.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The transformer is called for every visible page on each scroll frame; false keeps
            // the default drawing order of pages.
            pager.setPageTransformer(false, new IntroPageTransformer());

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps to the last page, which fires onPageSelected(2) through the listener
                    // above and so reveals the login button.
                    pager.setCurrentItem(2);
                }
            });

            // Returning users land on the login page, and first launches start the tutorial at
            // page 0. The listener is registered before this jump, so the jump also updates the
            // buttons and dots.
            if(!AppPreferences.INSTANCE.isFist())
                pager.setCurrentItem(2);

            // Uses the same id the binder used, so it gets the same view as the bound field before
            // the font and click handler are set.
            loginButton = findViewById(R.id.login_button);
            loginButton.setTypeface(AndroidUtils.getTypeface("fonts/SF-UI-Text-Medium.otf"));
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When offline, a tap only shows a short Snackbar anchored on the root view.
                    // Otherwise it shows the login dialog, tagged with its class name.
                    if (!Connectivity.isConnected(LoginActivity.this)) {
                        Snackbar.make(findViewById(R.id.root),
                                LocaleController.getString("ConnectionFailed", R.string.ConnectionFailed),
                                Snackbar.LENGTH_SHORT).show();
                    } else {
                        DialogLoginFragment dialogLoginFragment = new DialogLoginFragment();
                        dialogLoginFragment.show(getSupportFragmentManager(), DialogLoginFragment.class.getSimpleName());
                    }
                }
            });
        }
    }



    /**
     * Loads the remote config if either stored CSS preference is empty. Until a push registration
     * has succeeded, it asks FastServerConnection to create the notification user. It then clears
     * the first-launch flag and opens MessengerActivity, and finish removes this screen so Back
     * does not return to it.
     */
    public void goHome() {
        if (TextUtils.isEmpty(AppPreferences.INSTANCE.getCssFeeds())
                || TextUtils.isEmpty(AppPreferences.INSTANCE.getCssThreadList())) {
            Utils.loadRemoteConfig();
        }

        if (!AppPreferences.INSTANCE.isRegisterPushUserSucceed()) {
            Intent intentFirebase = new Intent(LoginActivity.this, FastServerConnection.class);
            intentFirebase.setAction("create_user_notification");
            startService(intentFirebase);
        }

        // Clearing this flag makes later launches jump to the login page and drops the guaranteed
        // config reload in onCreate.
        AppPreferences.INSTANCE.setIsFirst(false);
        Intent intentMessenger = new Intent(LoginActivity.this, MessengerActivity.class);
        // NEW_TASK together with SINGLE_TOP reuses a MessengerActivity already on top of its task
        // instead of stacking another copy.
        intentMessenger.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMessenger.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentMessenger);
        finish();
    }

    /**
     * The fields are written in doInBackground and read in onPostExecute. AsyncTask runs these two
     * in that order, so the dialog sees the parsed values.
     */
    class CheckUpdateNewAppAsync extends AsyncTask<Void, Void, Boolean> {
        String newPackage;
        String titleUpdateApp;
        String msgUpdateApp;
        boolean isHolidays;
        boolean isSupportPro;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                OkHttpClient httpclient = new OkHttpClient();
                // Any exception below lands in the outer catch and reports no update. That
                // includes a retry that also fails, a body that is not JSON and a missing key.
                Call call = httpclient.newCall(new Request.Builder().url(Utils.serverUrl("https://updates.example/checkUpdateVersion.json")).build());
                Response response;
                try {
                    response = call.execute();
                } catch (Exception e) {
                    // Retry once; a call can only be executed once, so use a copy
                    response = call.clone().execute();
                }

                if (response == null) return false;

                // The whole body is read as text, parsed, and only then is the response closed.
                String stringData = Utils.convertStreamToString(response.body().byteStream());
                JSONObject res = new JSONObject(stringData);
                response.close();
                Log.e("ValbeVia", "Response: " + res.toString());

                // All seven keys are read before any preference is written, so a missing or
                // mistyped key throws and leaves the stored holidays, support and ad-type values
                // unchanged.
                String ad_type = res.getString("ad_type");
                final String packageData = res.getString("package");
                newPackage = res.getString("new_package");
                titleUpdateApp = res.getString("title_update_app");
                msgUpdateApp = res.getString("msg_update_app");
                isHolidays = res.getBoolean("holidays");
                isSupportPro = res.getBoolean("support_pro");
                AppPreferences.INSTANCE.setHolidays(isHolidays);
                AppPreferences.INSTANCE.setSupportPro(isSupportPro);
                // An empty ad_type keeps the ad type stored earlier.
                if (!TextUtils.isEmpty(ad_type)) {
                    AppPreferences.INSTANCE.setAdType(ad_type);
                }

                // An update is offered when the app has moved to another package
                if (!packageData.equalsIgnoreCase(newPackage)) {
                    // The comparison ignores case, so package values that differ only in letter
                    // case count as equal and no dialog is shown.
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean needUpdate) {
            super.onPostExecute(needUpdate);
            // A restored session has already gone home and finished this screen: no window to show on.
            if (needUpdate != null && needUpdate && !isFinishing()) {
                // The dialog cannot be cancelled, so Yes is the only way out. Yes fills
                // appirator_market_url as a format string with newPackage, opens it, and then
                // finishes this screen even if no activity could handle the link.
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(titleUpdateApp)
                        .setMessage(Html.fromHtml(msgUpdateApp))
                        .setCancelable(false)
                        .setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(String.format(getString(R.string.appirator_market_url), newPackage))));
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                finish();
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Holds one cached reference for each animated view on each of the three pages; each is looked
     * up by id on first use and dropped whenever a page comes to rest. Each page view must carry
     * its page index as an Integer tag, because transformPage unboxes it directly.
     */
    public static class IntroPageTransformer implements ViewPager.PageTransformer {
        private View title1;
        private View description1;
        private View title2;
        private View description2;
        private View title3;
        private View description3;
        private View umbrella;
        private View memory;
        private View messenger;
        private View camera;
        private View share;
        private View newsfeed;
        private View videos;
        private View events;
        private View roomDivider;
        private View hand;
        private View wifi;

        /**
         * position is the page's offset from centre in page widths, and tp turns that into pixels.
         * Example: width 1080 at position 0.5 gives tp 540, so alpha becomes 0.5, descriptions
         * move up 270 px and page 0's hand moves 810 px left.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageIndex = (Integer) view.getTag();
            float tp = pageWidth * position;
            float absPosition = Math.abs(position);
            // Pages fully off screen, one width or more from centre, are left untouched.
            if (position <= -1.0F || position >= 1.0F) {
                return;
            }


            // A page at rest drops its cached views
            if (position == 0.0F) {
                // Clearing every reference makes the next scroll look the views up again on
                // whichever page view it is given.
                this.title1 = null;
                this.description1 = null;
                this.wifi = null;
                this.memory = null;
                this.title2 = null;
                this.description2 = null;
                this.umbrella = null;
                this.roomDivider = null;
                this.title3 = null;
                this.description3 = null;
                this.newsfeed = null;
                this.share = null;
                this.videos = null;
                this.camera = null;
                this.messenger = null;
                this.events = null;
                this.hand = null;
            } else if (pageIndex == 0) {
                // Page 0 fades all five of its views as they move off centre. Only the title is
                // null-checked, so the other four ids must exist in this page's layout.
                if (this.title1 == null) {
                    this.title1 = view.findViewById(R.id.tutorial_title);
                }

                if (this.title1 != null) {
                    this.title1.setAlpha(1.0F - absPosition);
                }

                if (this.description1 == null) {
                    this.description1 = view.findViewById(R.id.text_view_tutorial);
                }

                this.description1.setTranslationY(-tp / 2.0F);
                this.description1.setAlpha(1.0F - absPosition);
                if (this.hand == null) {
                    this.hand = view.findViewById(R.id.imageView);
                }

                this.hand.setAlpha(1.0F - absPosition);
                this.hand.setTranslationX(-tp * 1.5F);
                if (this.wifi == null) {
                    this.wifi = view.findViewById(R.id.imageView3);
                }

                this.wifi.setAlpha(1.0F - absPosition);
                this.wifi.setTranslationY(-tp / 2.0F);
                this.wifi.setTranslationX(tp * 1.5F);
                if (this.memory == null) {
                    this.memory = view.findViewById(R.id.imageView2);
                }

                this.memory.setAlpha(1.0F - absPosition);
                this.memory.setTranslationY(-tp / 2.0F);
                this.memory.setTranslationX(-tp * 1.5F);
            } else if (pageIndex == 1) {
                // Page 1 fades only its text. Its two images slide vertically in opposite
                // directions: for positive positions the umbrella moves down and the divider moves
                // up.
                if (this.title2 == null) {
                    this.title2 = view.findViewById(R.id.tutorial_title);
                }

                if (this.title2 != null) {
                    this.title2.setAlpha(1.0F - absPosition);
                }

                if (this.description2 == null) {
                    this.description2 = view.findViewById(R.id.text_view_tutorial);
                }

                this.description2.setTranslationY(-tp / 2.0F);
                this.description2.setAlpha(1.0F - absPosition);
                if (this.umbrella == null) {
                    this.umbrella = view.findViewById(R.id.imageView2);
                }

                this.umbrella.setTranslationY(tp / 2.0F);
                if (this.roomDivider == null) {
                    this.roomDivider = view.findViewById(R.id.imageView1);
                }

                this.roomDivider.setTranslationY(-tp / 2.0F);
            } else if (pageIndex == 2) {
                // Page 3 fades its text like the other pages. Its six icons form two groups that
                // slide horizontally in opposite directions at half the scroll distance.
                if (this.title3 == null) {
                    this.title3 = view.findViewById(R.id.tutorial_title);
                }

                if (this.title3 != null) {
                    this.title3.setAlpha(1.0F - absPosition);
                }

                if (this.description3 == null) {
                    this.description3 = view.findViewById(R.id.text_view_tutorial);
                }

                this.description3.setTranslationY(-tp / 2.0F);
                this.description3.setAlpha(1.0F - absPosition);
                if (this.newsfeed == null) {
                    this.newsfeed = view.findViewById(R.id.imageView7);
                }

                this.newsfeed.setTranslationX(-tp / 2.0F);
                if (this.share == null) {
                    this.share = view.findViewById(R.id.imageView12);
                }

                this.share.setTranslationX(-tp / 2.0F);
                if (this.videos == null) {
                    this.videos = view.findViewById(R.id.imageView11);
                }

                this.videos.setTranslationX(-tp / 2.0F);
                if (this.camera == null) {
                    this.camera = view.findViewById(R.id.imageView8);
                }

                this.camera.setTranslationX(tp / 2.0F);
                if (this.messenger == null) {
                    this.messenger = view.findViewById(R.id.imageView5);
                }

                this.messenger.setTranslationX(tp / 2.0F);
                if (this.events == null) {
                    this.events = view.findViewById(R.id.tutorial3_event);
                }

                this.events.setTranslationX(tp / 2.0F);
            }
        }
    }

    /**
     * Supplies the tutorial pages as fragments. FragmentStatePagerAdapter may destroy off-screen
     * fragments and keep only their saved state.
     */
    public static class TutorialFragmentAdapter extends FragmentStatePagerAdapter {

        public TutorialFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Page i gets the i-th description and title ids plus its own index. i stays below
            // getCount, so both array lookups are in range.
            return TutorialFragment.instantiate(textIds[i], titleIds[i], i);
        }

        @Override
        public int getCount() {
            return textIds.length;
        }
    }
}
