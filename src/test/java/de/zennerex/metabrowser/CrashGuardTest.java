/*
 * Exercises the crash guard through the real launch path: uncaught exceptions, sessions left in
 * the foreground, main-thread stalls, and the crash screen that shows, copies and clears a report.
 * Outcomes are read from the intents the application records as started and from the guard's
 * shared preferences. unknownClose sets up an unfinished foreground session that several tests
 * build on, and stall freezes the main thread for the watchdog.
 */
package de.zennerex.metabrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CrashGuardTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void launcherOpensBrowserAndOnlyMainProcessInstallsCrashHandler() throws Exception {
        Activity screen = AppStart.launch().get();
        assertTrue(screen instanceof MainActivity);
        assertTrue(screen.getApplication() instanceof MetaBrowserApp);
        // The installed handler's class name only has to begin with CrashReporter's, so an inner
        // or anonymous class of it also passes.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed.getClass().getName().startsWith(CrashReporter.class.getName()));

        try {
            for (String process : new String[] {":crash", ":incognito"}) {
                // The handler is cleared each round, so a non-null value afterwards could only
                // come from this onCreate call.
                Thread.setDefaultUncaughtExceptionHandler(null);
                ShadowApplication.setProcessName(app.getPackageName() + process);
                new MetaBrowserApp().onCreate();
                assertNull(Thread.getDefaultUncaughtExceptionHandler());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Test public void typedAddressLoadsInWebView() throws Exception {
        // Child positions follow buildUi: the bar at 0 holding field and button, the WebView at 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) AppStart.launch().get().findViewById(android.R.id.content)).getChildAt(0);
        EditText address = (EditText) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        View open = ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        WebView web = (WebView) root.getChildAt(1);
        address.setText("  example.org/a ");
        open.performClick();
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        address.setText("http://example.net");
        open.performClick();
        assertEquals("http://example.net", shadowOf(web).getLastLoadedUrl());
        // Whitespace only trims to empty, so no load happens and the previous URL stays the last
        // one.
        address.setText("   ");
        open.performClick();
        assertEquals("http://example.net", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void uncaughtExceptionWritesReportAndOpensCrashScreen() throws Exception {
        AppStart.launch();
        // checkPermission is left empty so every other permission check passes, while any
        // System.exit call during the test throws a SecurityException instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread thread = new Thread(() -> { throw new IllegalStateException("Testfehler"); });
            thread.start();
            // The uncaught handler runs on the dying thread before it terminates, so join waits
            // for it before the intent queue is read.
            thread.join();
        } finally {
            System.setSecurityManager(null);
        }
        Intent crash = nextStarted();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        assertEquals("CRASH", crash.getStringExtra("crash_type"));
        assertEquals("IllegalStateException: Testfehler", crash.getStringExtra("crash_reason"));
        assertTrue(crash.getStringExtra("crash_details").contains("at " + CrashGuardTest.class.getName()));
        File report = new File(app.getFilesDir(), "crashes/" + crash.getStringExtra("crash_id") + ".txt");
        assertTrue(Files.readString(report.toPath()).contains("Grund: IllegalStateException: Testfehler"));
    }

    @Test public void onlySessionLeftInForegroundIsReportedAtNextStart() throws Exception {
        ActivityController<? extends Activity> browser = AppStart.launch();
        // finish() before destroy makes isFinishing true, so onDestroy ends the session and the
        // next launch has nothing to report.
        browser.get().finish();
        browser.pause().stop().destroy();
        AppStart.launch();
        assertNull(nextStarted());

        Intent crash = unknownClose();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        assertEquals("UNKNOWN_CLOSE", crash.getStringExtra("crash_type"));
    }

    @Test public void stallInForegroundGivesOneFreezeReport() throws Exception {
        ActivityController<? extends Activity> browser = AppStart.launch();
        browser.pause();
        // While paused the session is not in the foreground, so 15 s of stalled clock gives no
        // report.
        stall(3);
        assertNull(nextStarted());

        browser.resume();
        // Once resumed, the same 15 s stall is expected to give a freeze report, and one more 5 s
        // step no second one.
        stall(3);
        Intent freeze = nextStarted();
        assertEquals("FREEZE", freeze.getStringExtra("crash_type"));
        stall(1);
        assertNull(nextStarted());
    }

    @Test public void crashScreenShowsIntentReportCopiesDetailsAndCloses() throws Exception {
        Intent crash = unknownClose().putExtra("crash_details", "Stacktrace X");
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        for (String text : new String[] {crash.getStringExtra("crash_id"), crash.getStringExtra("crash_reason"), "Typ: UNKNOWN_CLOSE"}) {
            assertFalse(text, find(screen, text).isEmpty());
        }
        find(screen, "Crash-Details kopieren").get(0).performClick();
        // The copied text is expected to start with the ID and type lines and end with a blank
        // line followed by the details.
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("Crash-ID: " + crash.getStringExtra("crash_id") + "\nTyp: UNKNOWN_CLOSE"));
        assertTrue(copied.endsWith("\n\nStacktrace X"));

        find(screen, "Schließen").get(0).performClick();
        assertTrue(screen.isFinishing());
        // Closing is expected to clear the pending flag the guard keeps in its shared preferences.
        assertFalse(pending());
    }

    @Test public void crashScreenWithoutIdShowsPendingAndRestartsLauncher() throws Exception {
        String id = unknownClose().getStringExtra("crash_id");
        // Built with no intent, the screen is expected to fall back to the pending report left by
        // the earlier launches.
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class).setup().get();
        assertFalse(find(screen, id).isEmpty());
        assertFalse(find(screen, "Typ: UNKNOWN_CLOSE").isEmpty());

        find(screen, "MetaBrowser neu starten").get(0).performClick();
        assertFalse(pending());
        // The restart intent is expected only after the main looper has run 350 ms of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking the flags checks that both NEW_TASK and CLEAR_TASK are set, whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(screen.isFinishing());
    }

    /** A browser left in the foreground, as when its process is killed, then the next start. */
    private Intent unknownClose() throws Exception {
        // The first launch is never paused or destroyed, so its session stays in the foreground;
        // the second launch is expected to report it.
        AppStart.launch();
        AppStart.launch();
        return nextStarted();
    }

    /**
     * Each call removes the intent it returns, so repeated calls walk the started activities in
     * order and give null when none are left.
     */
    private Intent nextStarted() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    private boolean pending() { return app.getSharedPreferences("metabrowser_crash_guard", Context.MODE_PRIVATE).getBoolean("pending", false); }

    /**
     * findViewsWithText matches every view whose text contains the given text, ignoring case, not
     * only exact matches.
     */
    private static ArrayList<View> find(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /**
     * Moves the clock on in steps of 5 s without running the main thread, each step followed by a
     * real wait for a watchdog tick; a single longer step would read as a device sleep.
     */
    private static void stall(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            Thread.sleep(3000);
        }
    }
}
