/*
 * Starts the app the way the launcher would and prints the resulting screen: which activity
 * opened, its texts or hints, the WebView URL, the menu titles and whether a crash screen was
 * started. The other tests call launch to get a fully set-up activity.
 */
package de.zennerex.metabrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import device.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as a device does it: the key store stand-in registered, then the package's
 * launch intent opened. It prints what the screen shows. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Registers the device stand-ins and builds the launcher's activity from its launch intent. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Installed first so the key store provider is registered before any activity code runs;
        // install does nothing if the provider is already there.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity, which would fail on the next line.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // the foreground flag from onResume is already set when this returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test public void start() throws Exception {
        Activity screen = launch().get();
        System.out.println("App: " + screen.getApplication().getClass().getSimpleName() + ", screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        // The options menu can be null if it has not been created yet, which the loop condition
        // allows for.
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) System.out.println("Menü: " + menu.getItem(i).getTitle());
        // Taking the next started intent also removes it from the recorded queue.
        Intent next = shadowOf(screen).getNextStartedActivity();
        System.out.println(next == null ? "Kein Crash-Bildschirm geöffnet." : "Geöffnet: " + next.getComponent().getShortClassName());
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        } else if (view instanceof WebView) {
            System.out.println("WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
