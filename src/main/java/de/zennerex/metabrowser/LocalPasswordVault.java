/*
 * Stores a JSON array encrypted with AES-GCM in files/passwords/vault.bin, using a key kept under
 * a fixed KeyStore alias. save encrypts the whole array and writes a small binary layout to a
 * temporary file before moving it into place. The layout is a version byte, IV length byte, IV,
 * 4-byte ciphertext length, then the ciphertext. load reads the same layout back and decrypts it.
 * The key is created by whichever of load or save first needs it.
 */
package de.zennerex.metabrowser;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

/**
 * Lokaler Passwort-Safe für die Android-App.
 *
 * Sicherheitsmodell:
 * - AES/GCM verschlüsselt lokal.
 * - Der Schlüssel bleibt im Android-KeyStore.
 * - Der serialisierte Vault wird nicht im Klartext gespeichert.
 */
public final class LocalPasswordVault {
    private static final String ALIAS = "MetaBrowserLocalPasswordVaultV1";
    private final File file;

    public LocalPasswordVault(Context context) {
        File dir = new File(context.getFilesDir(), "passwords");
        if (!dir.exists()) dir.mkdirs();
        file = new File(dir, "vault.bin");
    }

    public JSONArray load() {
        try {
            if (!file.isFile()) return new JSONArray();
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // Any layout that fails these checks returns an empty array without decrypting: a
                // version other than 1, an IV length outside 12–32, or a ciphertext length outside
                // 1 byte to 8 MiB.
                int version = in.readUnsignedByte();
                if (version != 1) return new JSONArray();
                int ivLength = in.readUnsignedByte();
                if (ivLength < 12 || ivLength > 32) return new JSONArray();
                byte[] iv = new byte[ivLength];
                in.readFully(iv);
                int cipherLength = in.readInt();
                if (cipherLength < 1 || cipherLength > 8 * 1024 * 1024) return new JSONArray();
                byte[] cipherText = new byte[cipherLength];
                in.readFully(cipherText);

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // GCM verifies its 128-bit tag in doFinal, so altered bytes or a different key
                // throw here.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
                byte[] plainText = cipher.doFinal(cipherText);
                return new JSONArray(new String(plainText, StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public void save(JSONArray entries) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in because the key requires randomized encryption; the cipher generates
        // a fresh IV, which is read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(entries.toString().getBytes(StandardCharsets.UTF_8));

        File tmp = new File(file.getParentFile(), "vault.tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            // This byte order must match the checks in load: version 1, one unsigned byte for IV
            // length, and a big-endian int for ciphertext length.
            out.writeByte(1);
            out.writeByte(iv.length);
            out.write(iv);
            out.writeInt(cipherText.length);
            out.write(cipherText);
        }
        // The temporary file is fully written before the old vault is deleted and replaced. Either
        // failing step throws to the caller, unlike load, which never throws.
        if (file.exists() && !file.delete()) throw new Exception("Alter Vault konnte nicht ersetzt werden.");
        if (!tmp.renameTo(file)) throw new Exception("Vault konnte nicht gespeichert werden.");
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null is how the AndroidKeyStore provider is initialized; it takes no stream
        // or password.
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null);
            return entry.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        );
        return generator.generateKey();
    }
}
