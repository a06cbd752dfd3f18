/*
 * Installs the global crash handler at application start, except in processes whose names end in
 * ":crash" or ":incognito". Below API 28 the name is taken as empty, so the handler is always
 * installed there.
 */
package de.zennerex.metabrowser;

import android.app.Application;
import android.os.Build;

public class MetaBrowserApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        String process;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            process = Application.getProcessName();
        } else {
            process = "";
        }
        if (process == null || (!process.endsWith(":crash") && !process.endsWith(":incognito"))) {
            CrashReporter.installGlobal(this);
        }
    }
}
