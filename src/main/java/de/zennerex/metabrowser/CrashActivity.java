/*
 * Shows a crash or freeze report and offers three actions: copy the details, restart the app, or
 * close. onCreate takes the report from intent extras when a non-empty crash_id extra is present,
 * and otherwise from CrashReporter's pending record. It then builds the whole view tree in code.
 * The main_pid extra names the process the report belongs to. Restart and close both clear the
 * pending record first, then kill that process unless it is this one.
 */
package de.zennerex.metabrowser;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class CrashActivity extends Activity {
    /**
     * Set in onCreate before buildUi reads it, and never null afterwards, because both branches
     * construct a CrashData.
     */
    private CrashReporter.CrashData data;
    private int mainPid;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(9, 11, 24));
        getWindow().setNavigationBarColor(Color.rgb(9, 11, 24));
        // Defaults to -1 when the extra is absent; the kill guards treat any non-positive value as
        // "no target".
        mainPid = getIntent().getIntExtra("main_pid", -1);
        String id = getIntent().getStringExtra("crash_id");
        // Each missing string extra falls back to a fixed default through value, so a partial
        // intent still renders.
        if (id != null && !id.isEmpty()) {
            data = new CrashReporter.CrashData(
                id,
                value("crash_type", "UNKNOWN"),
                value("crash_reason", "Unbekannter Fehler"),
                value("crash_details", "")
            );
        } else {
            data = CrashReporter.getPending(this);
        }
        setContentView(buildUi());
    }

    private ScrollView buildUi() {
        int bg = Color.rgb(9, 11, 24), card = Color.rgb(17, 22, 42), text = Color.rgb(245, 247, 255), muted = Color.rgb(157, 167, 199);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(bg);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(28), dp(18), dp(24));
        sv.addView(root);

        root.addView(label("METABROWSER CRASH GUARD", 12, muted, true));
        // Only the type FREEZE switches the headline to the not-responding wording; every other
        // type, including UNKNOWN_CLOSE, gets the crash wording.
        TextView title = label("FREEZE".equals(data.type) ? "MetaBrowser reagiert nicht" : "MetaBrowser ist abgestürzt", 28, text, true);
        LinearLayout.LayoutParams lp = lp(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(12); root.addView(title, lp);
        TextView subtitle = label("Der Fehler wurde abgefangen. Mit der Crash-ID kann der genaue Bericht zugeordnet werden.", 14, muted, false);
        lp = lp(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(8); root.addView(subtitle, lp);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        panel.setBackground(round(card, 20, Color.rgb(55, 64, 112)));
        lp = lp(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(22); root.addView(panel, lp);
        panel.addView(label("CRASH-ID", 11, muted, true));
        TextView id = label(data.id, 17, text, true);
        lp = lp(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(5); panel.addView(id, lp);
        TextView reasonLabel = label("GRUND", 11, muted, true);
        lp = lp(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(18); panel.addView(reasonLabel, lp);
        TextView reason = label(data.reason, 15, text, false);
        lp = lp(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(5); panel.addView(reason, lp);
        TextView type = label("Typ: " + data.type, 12, muted, false);
        lp = lp(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(12); panel.addView(type, lp);

        TextView copy = button("Crash-Details kopieren", false);
        // Heights are given in dp and converted by dp(), e.g. 50 dp at density 3.0 becomes 150 px.
        lp = lp(MATCH_PARENT, dp(50)); lp.topMargin = dp(16); root.addView(copy, lp); copy.setOnClickListener(v -> copyDetails());
        TextView restart = button("MetaBrowser neu starten", true);
        lp = lp(MATCH_PARENT, dp(54)); lp.topMargin = dp(10); root.addView(restart, lp); restart.setOnClickListener(v -> restartMain());
        TextView close = button("Schließen", false);
        lp = lp(MATCH_PARENT, dp(50)); lp.topMargin = dp(9); root.addView(close, lp); close.setOnClickListener(v -> closeEverything());
        return sv;
    }

    private void copyDetails() {
        // The clipboard text puts ID, type and reason on separate lines, then a blank line and the
        // full details, which for a Java crash is the stack trace.
        String payload = "Crash-ID: " + data.id + "\nTyp: " + data.type + "\nGrund: " + data.reason + "\n\n" + data.details;
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("MetaBrowser Crash", payload));
        Toast.makeText(this, "Crash-Details kopiert", Toast.LENGTH_SHORT).show();
    }

    private void restartMain() {
        // Clearing first also resets the session flags, so the next beginSession neither re-shows
        // this report nor logs the killed process as an unknown close.
        CrashReporter.clearPending(this);
        // The own-pid check stops this screen from killing its own process when it was started
        // with Process.myPid(), as showPendingIfAny does.
        if (mainPid > 0 && mainPid != Process.myPid()) { try { Process.killProcess(mainPid); } catch (Exception ignored) {} }
        // The launcher intent is started 350 ms after the kill. NEW_TASK together with CLEAR_TASK
        // discards whatever activities remain in that task, and this screen finishes in the same
        // callback.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); }
            finish();
        }, 350);
    }

    private void closeEverything() {
        CrashReporter.clearPending(this);
        if (mainPid > 0 && mainPid != Process.myPid()) { try { Process.killProcess(mainPid); } catch (Exception ignored) {} }
        // Unlike finish, this also removes the task from the recents list.
        finishAndRemoveTask();
    }

    private String value(String key, String fallback) { String v = getIntent().getStringExtra(key); return v != null ? v : fallback; }
    /**
     * Line spacing adds dp(2) extra pixels per line on top of the normal spacing, and bold applies
     * only when requested.
     */
    private TextView label(String value, float sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setLineSpacing(dp(2), 1f); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    private TextView button(String value, boolean primary) { TextView t = label(value, 15, Color.WHITE, true); t.setGravity(Gravity.CENTER); t.setClickable(true); t.setFocusable(true); t.setBackground(round(primary ? Color.rgb(124, 58, 237) : Color.rgb(17, 22, 42), 17, primary ? Color.rgb(37, 99, 235) : Color.rgb(55, 64, 112))); return t; }
    private GradientDrawable round(int fill, int radius, int stroke) { GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(radius)); g.setStroke(dp(1), stroke); return g; }
    private LinearLayout.LayoutParams lp(int width, int height) { return new LinearLayout.LayoutParams(width, height); }
    /**
     * Rounds to the nearest pixel; for example, 18 dp at density 2.75 is 49.5, which rounds to 50.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
