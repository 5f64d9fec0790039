/*
 * Runs the app under Robolectric with native graphics as one test. It starts a StandInServer,
 * optionally stores a session cookie taken from the start.cookie system property, then follows the
 * launch intent through each activity that starts another. For the last activity reached, it
 * prints the visible texts depth-first and renders the decor view into target/start.png before
 * stopping the server.
 */
package com.valbevia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbevia.preferences.AppSession;
import com.valbevia.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part only. Robolectric creates ValbeViaApp from the manifest; this
 * starts the stand-in server, launches the manifest's launcher activity (and each screen it goes
 * on to), prints what the screen shows and saves it as target/start.png.
 * -Dstart.cookie="c_user=...; xs=..." starts with that session stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer().start();
        String cookie = System.getProperty("start.cookie");
        if (cookie != null) {
            // Stored before any activity is built, so the first screen already sees the session.
            AppSession.CURRENT.setCookie(cookie);
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // Each pass builds the screen the intent names, runs posted main-thread work, then takes
        // the next activity that screen started. The loop ends when a screen starts nothing.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== " + screen.getSimpleName());
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent with no explicit component cannot be turned into a class here, so it ends
            // the walk and the current screen is the one captured.
            if (intent != null && intent.getComponent() == null) intent = null;
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        // Each side is raised to at least 1, because createBitmap throws on a zero width or
        // height, which a decor view that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts on
        // hidden views are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
