/*
 * Builds the browser screen in code and connects it to history, the password vault and the crash
 * reporter. Text from the address field goes through open to the WebView, and each page the
 * WebView finishes is added to history. The options menu reads history and the vault back into
 * list dialogs. Saving a login loads the whole list from the vault, appends one entry and saves it
 * all again. onCreate creates history and vault before the UI that calls them, and checks for a
 * pending crash report only after the content view is set.
 */
package de.zennerex.metabrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Browser screen: an address field with an open button above a WebView, with history and saved
 * logins in the options menu. It runs the crash guard's session, foreground and freeze tracking.
 */
public class MainActivity extends Activity {
    /**
     * Item ids used both by menu.add and by the dispatch in onOptionsItemSelected; the tests open
     * these items by the numbers 1 and 2, so changing the values breaks those tests.
     */
    private static final int MENU_HISTORY = 1, MENU_PASSWORDS = 2;
    private BrowserHistory history;
    private LocalPasswordVault vault;
    private EditText address;
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        CrashReporter.beginSession(this);
        CrashReporter.startFreezeWatchdog(this);
        history = new BrowserHistory(this);
        vault = new LocalPasswordVault(this);
        setContentView(buildUi());
        CrashReporter.showPendingIfAny(this);
    }

    /**
     * Foreground is set after super.onResume and cleared before super.onPause, so it is true only
     * while the activity is resumed; the tests expect freeze and unknown-close reports only for a
     * session left in this state.
     */
    @Override protected void onResume() { super.onResume(); CrashReporter.setForeground(this, true); }
    @Override protected void onPause() { CrashReporter.setForeground(this, false); super.onPause(); }

    @Override protected void onDestroy() {
        // Only finishing the browser ends the session; a destroy for a configuration change does not.
        if (isFinishing()) CrashReporter.endSession(this);
        super.onDestroy();
    }

    /**
     * Builds root [bar [address, open], web]; the tests reach the field, the button and the
     * WebView by these child positions, so adding or reordering views breaks them.
     */
    private LinearLayout buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        bar.setBackgroundColor(Color.rgb(9, 11, 24));
        address = new EditText(this);
        address.setHint("Adresse eingeben");
        address.setSingleLine(true);
        address.setTextColor(Color.rgb(245, 247, 255));
        address.setHintTextColor(Color.rgb(157, 167, 199));
        // Width 0 with weight 1 gives the field all of the bar's width left over after the fixed
        // 96 dp button.
        bar.addView(address, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView open = new TextView(this);
        open.setText("Öffnen"); open.setTextColor(Color.WHITE); open.setTypeface(Typeface.DEFAULT, Typeface.BOLD); open.setGravity(Gravity.CENTER); open.setClickable(true);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.rgb(124, 58, 237)); shape.setCornerRadius(dp(17)); shape.setStroke(dp(1), Color.rgb(37, 99, 235)); open.setBackground(shape);
        open.setOnClickListener(v -> open(address.getText().toString()));
        bar.addView(open, new LinearLayout.LayoutParams(dp(96), dp(44)));
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        web = new WebView(this);
        // A client of its own keeps links in this WebView; each finished page goes into history.
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { history.add(view.getTitle(), url); }
        });
        // Height 0 with weight 1 lets the WebView fill everything below the bar.
        root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return root;
    }

    /**
     * Loads the trimmed text; empty text loads nothing, and text without "://" gets "https://".
     */
    private void open(String text) {
        String url = text.trim();
        if (url.isEmpty()) return;
        web.loadUrl(url.contains("://") ? url : "https://" + url);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_HISTORY, 0, "Verlauf");
        menu.add(0, MENU_PASSWORDS, 0, "Passwörter");
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_HISTORY) showHistory();
        else if (item.getItemId() == MENU_PASSWORDS) showPasswords();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Newest first: a tap opens the entry, a long press removes it and shows the rest.
     */
    private void showHistory() {
        // Loaded once per dialog: the tap and long-press callbacks index this same array, so a
        // position always matches the line shown for it.
        JSONArray entries = history.load();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Verlauf");
        // With no entries the dialog shows only the message, with no list, no clear button and no
        // long-press listener.
        if (entries.length() == 0) { builder.setMessage("Der Verlauf ist leer.").show(); return; }
        AlertDialog dialog = builder
            .setItems(lines(entries, "title", "url"), (d, which) -> open(entries.optJSONObject(which).optString("url")))
            .setNegativeButton("Verlauf löschen", (d, which) -> history.clear())
            .show();
        // Set after show(), because the dialog's ListView is only available once the dialog has
        // been created.
        dialog.getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            history.remove(entries.optJSONObject(position).optString("id"));
            dialog.dismiss();
            showHistory();
            return true;
        });
    }

    /**
     * Lists site and user name of each saved login; the password is not shown.
     */
    private void showPasswords() {
        new AlertDialog.Builder(this).setTitle("Passwörter")
            .setItems(lines(vault.load(), "site", "user"), null)
            .setPositiveButton("Hinzufügen", (d, which) -> showLoginForm())
            .show();
    }

    private void showLoginForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        EditText site = field("Website"), user = field("Benutzername"), password = field("Passwort");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(site); form.addView(user); form.addView(password);
        new AlertDialog.Builder(this).setTitle("Login hinzufügen").setView(form)
            .setPositiveButton("Speichern", (d, which) -> {
                try {
                    // The stored list is loaded fresh and written back whole with the new login
                    // appended; nothing checks for an existing entry with the same site and user.
                    JSONArray logins = vault.load();
                    logins.put(new JSONObject().put("site", site.getText().toString()).put("user", user.getText().toString()).put("password", password.getText().toString()));
                    vault.save(logins);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            })
            .show();
    }

    /** One list line per entry: its first field, then its second below it. */
    private static String[] lines(JSONArray entries, String first, String second) {
        String[] out = new String[entries.length()];
        // Example: an entry with site "example.org" and user "u", read with first "site" and
        // second "user", gives "example.org", a line break, then "u"; a missing field gives an
        // empty string through optString.
        for (int i = 0; i < out.length; i++) { JSONObject e = entries.optJSONObject(i); out[i] = e.optString(first) + "\n" + e.optString(second); }
        return out;
    }

    private EditText field(String hint) { EditText t = new EditText(this); t.setHint(hint); t.setSingleLine(true); return t; }
    /**
     * Rounds to the nearest pixel; at density 2.625, dp(17) is 44.625 and becomes 45.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
