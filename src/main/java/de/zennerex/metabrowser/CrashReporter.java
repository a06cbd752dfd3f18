/*
 * Detects uncaught Java exceptions, main-thread freezes and sessions that ended while still in the
 * foreground. It stores each as a pending report and opens CrashActivity. installGlobal replaces
 * the default uncaught-exception handler. The session and foreground flags are kept in shared
 * preferences so the next start can tell an abnormal end. startFreezeWatchdog pairs a main-thread
 * heartbeat with a background checker. record requires app to be set by installGlobal,
 * beginSession or startFreezeWatchdog first. It writes the report to preferences and to a text
 * file, and launchCrashScreen passes it on through intent extras.
 */
package de.zennerex.metabrowser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class CrashReporter {
    private static final String PREFS = "metabrowser_crash_guard";
    /**
     * The watchdog samples every 2 s, so a stall is reported on the first tick where no heartbeat
     * has landed for 12 s or more.
     */
    private static final long FREEZE_LIMIT_MS = 12000;
    private static volatile Application app;
    /**
     * Starts at class-load time, so the first watchdog ticks do not see an enormous stall before
     * any heartbeat has run.
     */
    private static final AtomicLong LAST_HEARTBEAT = new AtomicLong(SystemClock.elapsedRealtime());
    private static final AtomicBoolean WATCHDOG_STARTED = new AtomicBoolean(false);
    private static final AtomicBoolean FREEZE_REPORTED = new AtomicBoolean(false);
    /**
     * Volatile because it is written from the main thread and read by the watchdog thread.
     */
    private static volatile boolean foreground = false;
    private static volatile int mainPid = -1;

    static final class CrashData {
        final String id; final String type; final String reason; final String details;
        CrashData(String id, String type, String reason, String details) { this.id = id; this.type = type; this.reason = reason; this.details = details; }
    }

    static void installGlobal(Application application) {
        app = application;
        mainPid = Process.myPid();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Records synchronously via commit, asks the system to start CrashActivity, sleeps 850 ms,
        // then kills the process. Catching Throwable means a failure while recording still ends in
        // the kill.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                CrashData data = record("CRASH", concise(error), stack(error), true);
                launchCrashScreen(application, data, mainPid);
                SystemClock.sleep(850);
            } catch (Throwable ignored) {}
            Process.killProcess(Process.myPid());
            System.exit(10);
            if (old != null) old.uncaughtException(thread, error);
        });
    }

    static void beginSession(Activity activity) {
        app = activity.getApplication();
        mainPid = Process.myPid();
        SharedPreferences p = prefs(activity);
        // Both flags are read here before the edit below overwrites them.
        boolean unfinished = p.getBoolean("session_active", false);
        boolean wasForeground = p.getBoolean("session_foreground", false);
        // A session still marked active and in the foreground ended without endSession or record.
        // An existing pending report is not overwritten by this guess.
        if (unfinished && wasForeground && !p.getBoolean("pending", false)) {
            record("UNKNOWN_CLOSE", "Die vorherige MetaBrowser-Sitzung wurde beendet, während die App noch im Vordergrund war.", "Mögliche Ursachen: harter Prozess-Kill, Systemabbruch oder ein Absturz ohne Java-Exception.", true);
        }
        // Uses commit instead of apply, so the flags are written synchronously before this method
        // returns.
        p.edit().putBoolean("session_active", true).putBoolean("session_foreground", true).putString("session_id", UUID.randomUUID().toString()).putLong("session_started", System.currentTimeMillis()).commit();
    }

    static void endSession(Context context) {
        prefs(context).edit().putBoolean("session_active", false).putBoolean("session_foreground", false).commit();
    }

    static void setForeground(Context context, boolean value) {
        foreground = value;
        if (context != null) prefs(context).edit().putBoolean("session_foreground", value).commit();
        // On return to the foreground, the heartbeat is reset and the report flag re-armed.
        // Background time is then not counted as a stall, and a later freeze can be reported
        // again.
        if (value) { LAST_HEARTBEAT.set(SystemClock.elapsedRealtime()); FREEZE_REPORTED.set(false); }
    }

    static void startFreezeWatchdog(Activity activity) {
        app = activity.getApplication();
        mainPid = Process.myPid();
        setForeground(activity, true);
        final Handler main = new Handler(Looper.getMainLooper());
        // Each call posts another self-reposting runnable that stamps the time every second while
        // the main looper runs; a blocked main thread stops the stamps.
        main.post(new Runnable() { @Override public void run() { LAST_HEARTBEAT.set(SystemClock.elapsedRealtime()); main.postDelayed(this, 1000); } });
        // Only the first call starts the thread; later calls only refresh app, mainPid, foreground
        // and the heartbeat.
        if (!WATCHDOG_STARTED.compareAndSet(false, true)) return;
        Thread thread = new Thread(() -> {
            long lastTick = SystemClock.elapsedRealtime();
            while (true) {
                SystemClock.sleep(2000);
                long now = SystemClock.elapsedRealtime();
                // A gap above 7 s between 2 s sleeps means this thread itself was not running. The
                // heartbeat is reset instead of treating that gap as a freeze.
                if (now - lastTick > 7000) { LAST_HEARTBEAT.set(now); lastTick = now; continue; }
                lastTick = now;
                if (!foreground) continue;
                long stalled = now - LAST_HEARTBEAT.get();
                // compareAndSet lets one report through per freeze until setForeground(true)
                // clears the flag. Example: last heartbeat at 100 s and a tick at 112.5 s gives
                // stalled = 12500, reported as "mindestens 12 Sekunden".
                if (stalled >= FREEZE_LIMIT_MS && FREEZE_REPORTED.compareAndSet(false, true)) {
                    try {
                        CrashData data = record("FREEZE", "MetaBrowser reagiert seit mindestens " + (stalled / 1000) + " Sekunden nicht.", "UI-Heartbeat blieb aus. Der Freeze-Watchdog hat die blockierte Hauptoberfläche erkannt.", true);
                        launchCrashScreen(app, data, mainPid);
                    } catch (Throwable ignored) {}
                }
            }
        }, "MetaBrowser-FreezeWatchdog");
        thread.setDaemon(true); thread.start();
    }

    static void showPendingIfAny(Activity activity) {
        SharedPreferences p = prefs(activity);
        // Only acts when record stored pending=true and clearPending has not run since.
        if (!p.getBoolean("pending", false)) return;
        CrashData data = new CrashData(
            p.getString("pending_id", "MB-AND-UNKNOWN"),
            p.getString("pending_type", "UNKNOWN_CLOSE"),
            p.getString("pending_reason", "Unbekannter Fehler"),
            p.getString("pending_details", "")
        );
        // Passes this process's own pid, which CrashActivity's kill guard skips.
        launchCrashScreen(activity, data, Process.myPid());
    }

    static CrashData getPending(Context context) {
        SharedPreferences p = prefs(context);
        return new CrashData(p.getString("pending_id", "MB-AND-UNKNOWN"), p.getString("pending_type", "UNKNOWN"), p.getString("pending_reason", "Unbekannter Fehler"), p.getString("pending_details", ""));
    }

    static void clearPending(Context context) {
        // Also clears the session flags, so the next beginSession does not log an unknown close.
        prefs(context).edit().putBoolean("pending", false).putBoolean("session_active", false).putBoolean("session_foreground", false).commit();
    }

    private static CrashData record(String type, String reason, String details, boolean savePending) {
        Application a = app;
        // The crash handler and watchdog wrap record in catch blocks, so this throw ends up
        // swallowed there.
        if (a == null) throw new IllegalStateException("CrashReporter not initialized");
        String id = newCrashId();
        String safeReason = safe(reason), safeDetails = safe(details);
        CrashData data = new CrashData(id, type, safeReason, safeDetails);
        // Preferences are committed before the file is written, so the pending report exists even
        // if file writing fails. The session flags are cleared so the next start does not add an
        // unknown-close report.
        prefs(a).edit().putBoolean("pending", savePending).putString("pending_id", id).putString("pending_type", type).putString("pending_reason", safeReason).putString("pending_details", safeDetails).putLong("pending_time", System.currentTimeMillis()).putBoolean("session_active", false).putBoolean("session_foreground", false).commit();
        try {
            // File errors are swallowed, and the CrashData is returned either way.
            File dir = new File(a.getFilesDir(), "crashes"); if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, id + ".txt");
            String text = "MetaBrowser Android Crash Report\nCrash-ID: " + id + "\nTyp: " + type + "\nZeit: " + new Date() + "\nGrund: " + safeReason + "\n\n" + safeDetails + "\n";
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        } catch (Throwable ignored) {}
        return data;
    }

    private static void launchCrashScreen(Context context, CrashData data, int targetMainPid) {
        if (context == null) return;
        Intent intent = new Intent(context, CrashActivity.class);
        // NEW_TASK is required because the context can be the Application, not an Activity;
        // EXCLUDE_FROM_RECENTS keeps the screen out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("crash_id", data.id); intent.putExtra("crash_type", data.type); intent.putExtra("crash_reason", data.reason); intent.putExtra("crash_details", data.details); intent.putExtra("main_pid", targetMainPid);
        context.startActivity(intent);
    }

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * Example: an IllegalStateException with message " boom " gives "IllegalStateException: boom".
     * A blank or null message leaves just the class name.
     */
    private static String concise(Throwable error) { String type = error == null ? "UnknownException" : error.getClass().getSimpleName(); String msg = error == null ? "Unbekannter Fehler" : error.getMessage(); return type + (msg == null || msg.trim().isEmpty() ? "" : ": " + msg.trim()); }
    private static String stack(Throwable error) { if (error == null) return "Kein Stacktrace verfügbar."; StringWriter writer = new StringWriter(); error.printStackTrace(new PrintWriter(writer)); return writer.toString(); }
    /**
     * Caps stored text at 12000 characters; a 15000-character trace keeps the first 12000 plus a
     * marker line.
     */
    private static String safe(String value) { if (value == null) return ""; return value.length() > 12000 ? value.substring(0, 12000) + "\n[gekürzt]" : value; }
    /**
     * IDs take the form MB-AND-, then a yyMMdd-HHmmss timestamp, a dash, and six upper-case hex
     * characters cut from a random UUID.
     */
    private static String newCrashId() { String stamp = new SimpleDateFormat("yyMMdd-HHmmss", Locale.ROOT).format(new Date()); return "MB-AND-" + stamp + "-" + UUID.randomUUID().toString().replace("-", "").substring(0,6).toUpperCase(Locale.ROOT); }
}
