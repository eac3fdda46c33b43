/*
 * Starts the app the way a launcher would, then follows each activity it starts for five seconds
 * of wall-clock time, advancing the main looper as it goes. It builds the first activity from the
 * manifest's launch intent. Each activity it then finds started replaces the one being watched. At
 * the end it walks the final activity's view tree and prints the visible, non-empty texts under
 * the activity's class name.
 */
package com.norlador.microhealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlador.microhealth.manager.HttpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's way to start the app from the manifest's launcher against a running
 * server (-Dserver=http://127.0.0.1:3000), follow the screens it opens for a few seconds, and print
 * the one it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A -Dserver value replaces the static server address before any activity runs; without
        // the property the existing value is kept.
        HttpManager.SERVER = System.getProperty("server", HttpManager.SERVER);
        // The launch intent comes from the manifest's launcher entry, so no activity class is
        // named here; if the package has no launcher activity the intent is null and the next line
        // fails.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start and resume; asSubclass throws if the
        // named class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the main looper by 100 ms of simulated time, so delayed posts
            // such as splash timers fire, while the 20 ms sleep below lets background threads
            // progress in real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Only the current activity is checked, and reading the next started intent consumes
            // it, so a start made later by an earlier activity is not followed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            Thread.sleep(20);
        }
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("SCREEN: " + activity.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is GONE or INVISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
