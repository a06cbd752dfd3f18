/*
 * Drives history through the browser screen. Pages are marked finished by calling the WebView
 * client directly, the list is read back from the history dialog, and the raw store is overwritten
 * to backdate, fill or break it. Each test starts from a freshly launched activity whose WebView
 * start() takes by its child position.
 */
package de.zennerex.metabrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity screen;
    private WebView web;

    @Before public void start() throws Exception {
        screen = AppStart.launch().get();
        web = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    @Test public void finishedPagesAreListedNewestFirstAndOpenFromTheList() {
        finish("https://a.example/");
        finish("about:blank");
        finish("https://mbx.local/start");
        finish("http://b.example/");
        // about:blank and the mbx.local page are expected to be left out, so four finished pages
        // give two lines, newest first, each with title above URL.
        ListView list = showHistory().getListView();
        assertEquals(2, list.getCount());
        assertEquals("http://b.example/\nhttp://b.example/", list.getItemAtPosition(0));
        assertEquals("https://a.example/\nhttps://a.example/", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        assertEquals("https://a.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void sameUrlWithin20SecondsIsKeptOnceAndLaterTwice() throws Exception {
        finish("https://a.example/");
        // A URL that differs only in letter case counts as the same page within the window.
        finish("HTTPS://A.EXAMPLE/");
        JSONArray entries = new BrowserHistory(app).load();
        assertEquals(1, entries.length());
        // Backdated by 21 000 ms, one second past the 20 s window, so the next visit adds a second
        // entry.
        entries.getJSONObject(0).put("time", System.currentTimeMillis() - 21000);
        store(entries.toString());
        finish("https://a.example/");
        assertEquals(2, new BrowserHistory(app).load().length());
    }

    @Test public void oldestEntryFallsOffAt1500() throws Exception {
        JSONArray full = new JSONArray();
        for (int i = 0; i < 1500; i++) full.put(new JSONObject().put("id", "e" + i).put("url", "https://e" + i + ".example/").put("time", 0));
        store(full.toString());
        finish("https://new.example/");
        JSONArray entries = new BrowserHistory(app).load();
        assertEquals(1500, entries.length());
        assertEquals("https://new.example/", entries.getJSONObject(0).getString("url"));
        // Adding the new entry at position 0 would make 1501, so e1499, stored last and oldest, is
        // dropped and e1498 ends up at position 1499.
        assertEquals("e1498", entries.getJSONObject(1499).getString("id"));
    }

    @Test public void longPressRemovesButtonClearsAndBrokenStoreReadsEmpty() {
        finish("https://a.example/");
        finish("https://b.example/");
        finish("https://c.example/");
        ListView list = showHistory().getListView();
        // A long press on position 1 removes the middle page, b, from the list c, b, a.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog rest = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, rest.getListView().getCount());
        assertEquals("https://a.example/\nhttps://a.example/", rest.getListView().getItemAtPosition(1));

        rest.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The button's listener and the dismissal are posted to the main looper, so idle runs them
        // before history is shown again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Der Verlauf ist leer.", shadowOf(showHistory()).getMessage());
        // Text that is not JSON is expected to read as an empty history rather than fail.
        store("kein JSON");
        assertEquals("Der Verlauf ist leer.", shadowOf(showHistory()).getMessage());
    }

    /** The host's part: a page that the WebView finished loading. */
    private void finish(String url) {
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private AlertDialog showHistory() {
        shadowOf(screen).clickMenuItem(1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void store(String entries) {
        // commit writes synchronously, so the next load sees the value; the preferences name and
        // key must match what BrowserHistory reads.
        app.getSharedPreferences("metabrowser_history", Context.MODE_PRIVATE).edit().putString("entries", entries).commit();
    }
}
