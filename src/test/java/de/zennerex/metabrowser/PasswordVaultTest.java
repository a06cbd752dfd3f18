/*
 * Checks the vault both through the screen's login dialogs and directly. A blocked write shows its
 * error and stores nothing, a saved login is listed again after a new launch without its plain
 * values in the file, and a damaged file loads as empty. addLogin walks the list dialog, its add
 * button and the form, filling fields in the order showLoginForm adds them.
 */
package de.zennerex.metabrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import device.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordVaultTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getFilesDir(), "passwords/vault.bin");

    @Test public void loginSavedThroughDialogIsListedAgainAndStoredEncrypted() throws Exception {
        Activity screen = AppStart.launch().get();
        // A directory named vault.tmp sits where the vault is expected to write its temporary
        // file, so the first save is expected to fail with a toast that names that path.
        File blocker = new File(file.getParentFile(), "vault.tmp");
        blocker.mkdirs();
        addLogin(screen, "example.org", "anna", "Geheim-123");
        assertFalse(file.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("vault.tmp"));
        blocker.delete();
        addLogin(screen, "example.org", "anna", "Geheim-123");

        // A fresh activity creates a new vault, and its list is expected to hold only the one save
        // that succeeded.
        shadowOf(AppStart.launch().get()).clickMenuItem(2);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, list.getCount());
        assertEquals("example.org\nanna", list.getItemAtPosition(0));
        // ISO-8859-1 maps each byte to one character, so contains() searches the raw bytes for
        // each plain value.
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        for (String plain : new String[] {"example.org", "anna", "Geheim-123"}) assertFalse(plain, stored.contains(plain));
    }

    @Test public void eachSaveTakesFreshIvAndDamagedVaultReadsEmpty() throws Exception {
        AndroidKeyStoreProvider.install();
        LocalPasswordVault vault = new LocalPasswordVault(app);
        JSONArray logins = new JSONArray().put(new JSONObject().put("site", "s").put("user", "u").put("password", "p"));
        vault.save(logins);
        byte[] first = Files.readAllBytes(file.toPath());
        vault.save(logins);
        byte[] second = Files.readAllBytes(file.toPath());
        // Two saves of the same list are expected to give different bytes, from a fresh IV each
        // time.
        assertFalse(Arrays.equals(first, second));
        assertEquals(1, vault.load().length());

        byte[] wrongVersion = second.clone();
        wrongVersion[0] = 2;
        byte[] changed = second.clone();
        changed[changed.length - 1] ^= 1;
        // Each copy is damaged one way: first byte set to 2, last four bytes cut off, or last bit
        // flipped; every one is expected to load as an empty list.
        for (byte[] damaged : new byte[][] {wrongVersion, Arrays.copyOf(second, second.length - 4), changed}) {
            Files.write(file.toPath(), damaged);
            assertEquals(0, vault.load().length());
        }
    }

    private static void addLogin(Activity screen, String site, String user, String password) {
        shadowOf(screen).clickMenuItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Button clicks run through the main looper, so idle lets the add button open the form
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(form).getView();
        ((EditText) fields.getChildAt(0)).setText(site);
        ((EditText) fields.getChildAt(1)).setText(user);
        ((EditText) fields.getChildAt(2)).setText(password);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
