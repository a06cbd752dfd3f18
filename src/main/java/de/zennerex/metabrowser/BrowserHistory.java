/*
 * Keeps a browsing history as one JSON array string in private shared preferences, with the newest
 * entry first. add builds a new array with the fresh entry at index 0, copies older entries behind
 * it up to a cap, and writes the result back. remove rebuilds the array without the matching id,
 * and clear drops the stored key. Each entry point is synchronized on the instance, so one
 * instance never interleaves the load, modify and save steps of add and remove.
 */
package de.zennerex.metabrowser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowserHistory {
    private static final String PREFS = "metabrowser_history";
    private static final String KEY = "entries";
    private final SharedPreferences prefs;

    BrowserHistory(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key parses as "[]", and unparseable stored text also yields an empty array instead
     * of an error.
     */
    synchronized JSONArray load() {
        try {
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    synchronized void add(String title, String url) {
        if (!isRecordable(url)) return;
        try {
            JSONArray old = load();
            JSONArray out = new JSONArray();
            JSONObject entry = new JSONObject();
            entry.put("id", UUID.randomUUID().toString());
            entry.put("title", title == null || title.trim().isEmpty() ? url : title.trim());
            entry.put("url", url);
            entry.put("time", System.currentTimeMillis());
            out.put(entry);

            // The cap of 1500 includes the new entry, so at most 1499 older entries are carried
            // over and the rest are dropped.
            for (int i = 0; i < old.length() && out.length() < 1500; i++) {
                JSONObject item = old.optJSONObject(i);
                if (item == null) continue;
                // Only the previous newest entry is checked. If it has the same URL, ignoring
                // case, and is under 20 seconds old, it is left out, so a reload 5 s later leaves
                // one entry instead of two.
                boolean recentDuplicate = i == 0
                    && url.equalsIgnoreCase(item.optString("url"))
                    && System.currentTimeMillis() - item.optLong("time") < 20000;
                if (!recentDuplicate) out.put(item);
            }
            save(out);
        } catch (Exception ignored) {
        }
    }

    synchronized void remove(String id) {
        JSONArray old = load();
        JSONArray out = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && !id.equals(item.optString("id"))) out.put(item);
        }
        save(out);
    }

    synchronized void clear() {
        prefs.edit().remove(KEY).apply();
    }

    private void save(JSONArray entries) {
        prefs.edit().putString(KEY, entries.toString()).apply();
    }

    static boolean isRecordable(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        return (lower.startsWith("https://") || lower.startsWith("http://"))
            && !lower.startsWith("https://mbx.local/");
    }
}
