/*
 * Keeps small secrets encrypted at rest: each value is encrypted with an AES-256 GCM key held in
 * the Android Keystore under an alias, and the IV and ciphertext are stored as Base64 in
 * SharedPreferences under a pair of keys. The SAS password and device secrets use aliases scoped
 * by the account suffix set through setAccountSuffix. Gateway secrets use a per-gateway alias, and
 * the cloud refresh token uses one fixed alias. Reads return null instead of throwing when the
 * pair is incomplete, the key is gone or decryption fails. The suffix is static shared state, so
 * it must be set before saving or loading for the intended account.
 */
package iq.kader.tower.subscribers;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Sealed-at-rest persistence using CryptoBox (Android Keystore AES-GCM)
 * + plain SharedPrefs for Base64(iv/ct).
 */
final class SecureStore {

    private static final String KEY_ALIAS = "tower_sas_password_key";
    static final String PREF_IV = "sas_pw_iv";
    static final String PREF_CT = "sas_pw_ct";

    /**
     * Static and shared by every caller; empty means the unsuffixed aliases are used. Changing it
     * switches which Keystore keys later loads and saves use, without touching any stored prefs.
     */
    private static String accountSuffix = "";

    static void setAccountSuffix(String suffix) {
        // Any character other than a letter, digit, underscore or hyphen becomes an underscore, so
        // "a.b@c" is stored as "a_b_c"; null clears the suffix.
        accountSuffix = suffix == null ? "" : suffix.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static String sasAlias() {
        // With suffix "a_b_c" this yields "tower_sas_password_key_a_b_c".
        return accountSuffix.isEmpty() ? KEY_ALIAS : KEY_ALIAS + "_" + accountSuffix;
    }

    private SecureStore() {}

    // -- SAS password (sealed by Keystore, not by a password) --
    static boolean hasSaved(SharedPreferences p) { return has(p, PREF_IV, PREF_CT); }
    /**
     * The IV and ciphertext pref keys are the same for every account and only the Keystore alias
     * differs, so within one SharedPreferences a save for one account replaces another account's
     * entry.
     */
    static void save(SharedPreferences p, String plaintextPassword) throws Exception {
        save(p, PREF_IV, PREF_CT, sasAlias(), plaintextPassword);
    }
    static String load(SharedPreferences p) {
        // Null when nothing is stored or the key under the current alias cannot decrypt the entry.
        String v = load(p, PREF_IV, PREF_CT, sasAlias());
        if (v == null && !accountSuffix.isEmpty()) {
            // Migrate an entry sealed under the unsuffixed alias to the
            // account alias once, so the saved password survives.
            v = load(p, PREF_IV, PREF_CT, KEY_ALIAS);
            if (v != null) {
                // Re-seals the value under the suffixed alias, overwriting the same pref keys. A
                // failure here is ignored and the decrypted value is still returned, and the
                // unsuffixed key is left in the Keystore.
                try { save(p, v); } catch (Exception ignored) {}
            }
        }
        return v;
    }
    static void clear(SharedPreferences p) {
        // Removes both prefs and deletes the Keystore key for the current alias, so later loads
        // return null.
        clear(p, PREF_IV, PREF_CT, sasAlias());
    }

    // -- Device secrets (same Keystore-sealed scheme) --
    private static final String DEVICE_ALIAS = "tower_device_key";
    private static String deviceAlias() {
        return accountSuffix.isEmpty() ? DEVICE_ALIAS : DEVICE_ALIAS + "_" + accountSuffix;
    }
    /**
     * name is the base name: the stored prefs are name + "_iv" and name + "_ct".
     */
    static boolean hasDeviceSecret(SharedPreferences p, String name) {
        return has(p, name + "_iv", name + "_ct");
    }
    static void saveDeviceSecret(SharedPreferences p, String name, String plain) throws Exception {
        CryptoBox.Sealed s;
        try {
            // A second attempt repeats the same call with the same alias, and unlike the private
            // save the key is not deleted first. If the second attempt fails, its exception
            // reaches the caller.
            s = CryptoBox.encrypt(getOrCreateKey(deviceAlias()), plain);
        } catch (Exception ex) {
            // Retry the encryption once.
            s = CryptoBox.encrypt(getOrCreateKey(deviceAlias()), plain);
        }
        // commit() writes synchronously and a false result becomes an exception, so callers learn
        // of a failed write; the private save further down uses apply() and reports nothing.
        if (!p.edit().putString(name + "_iv", Base64.encodeToString(s.iv, Base64.NO_WRAP))
                .putString(name + "_ct", Base64.encodeToString(s.ciphertext, Base64.NO_WRAP))
                .commit()) throw new IllegalStateException("prefs commit failed");
    }
    static String loadDeviceSecret(SharedPreferences p, String name) {
        return load(p, name + "_iv", name + "_ct", deviceAlias());
    }
    /** Decrypt a device secret for an explicit account scope, regardless of the
     *  current one. */
    static String loadDeviceSecretForScope(SharedPreferences p, String name, String accountScope) {
        // Sanitized the same way as setAccountSuffix, so passing a raw suffix rebuilds the alias
        // deviceAlias() would give for it; the static suffix is neither read nor changed.
        String scope = accountScope == null ? "" : accountScope.replaceAll("[^A-Za-z0-9_-]", "_");
        String alias = scope.isEmpty() ? DEVICE_ALIAS : DEVICE_ALIAS + "_" + scope;
        return load(p, name + "_iv", name + "_ct", alias);
    }
    static void clearDeviceSecret(SharedPreferences p, String name) {
        // Only the prefs are removed. The device Keystore key stays, because every device secret
        // of the account is sealed with that same alias.
        p.edit().remove(name + "_iv").remove(name + "_ct").commit();
    }

    // -- Per-gateway secrets --
    private static String gatewayAlias(String gatewayId) {
        String safe = gatewayId == null ? "" : gatewayId.replaceAll("[^A-Za-z0-9_-]", "_");
        // A null or empty id gives the bare prefix "tower_gateway_key_", so all such gateways
        // share one key.
        return "tower_gateway_key_" + safe;
    }
    static void saveGatewaySecret(SharedPreferences p, String name, String gatewayId, String plain) throws Exception {
        CryptoBox.Sealed s;
        try {
            s = CryptoBox.encrypt(getOrCreateKey(gatewayAlias(gatewayId)), plain);
        } catch (Exception ex) {
            // Retry the encryption once.
            s = CryptoBox.encrypt(getOrCreateKey(gatewayAlias(gatewayId)), plain);
        }
        if (!p.edit().putString(name + "_iv", Base64.encodeToString(s.iv, Base64.NO_WRAP))
                .putString(name + "_ct", Base64.encodeToString(s.ciphertext, Base64.NO_WRAP))
                .commit()) throw new IllegalStateException("prefs commit failed");
    }
    static String loadGatewaySecret(SharedPreferences p, String name, String gatewayId) {
        // Must be given the same gatewayId that was used to save, since the key is found only
        // through it.
        return load(p, name + "_iv", name + "_ct", gatewayAlias(gatewayId));
    }
    static boolean hasGatewaySecret(SharedPreferences p, String name) {
        return has(p, name + "_iv", name + "_ct");
    }

    /** Deletes the SAS password and device Keystore aliases for this
     *  account namespace. Best-effort: missing aliases are ignored. */
    static void deleteAliasesForSuffix(String suffix) {
        // Sanitized like setAccountSuffix so the names match what sasAlias() and deviceAlias()
        // built for that suffix. Gateway and cloud keys are not touched.
        String s = suffix == null ? "" : suffix.replaceAll("[^A-Za-z0-9_-]", "_");
        deleteAlias(s.isEmpty() ? KEY_ALIAS : KEY_ALIAS + "_" + s);
        deleteAlias(s.isEmpty() ? DEVICE_ALIAS : DEVICE_ALIAS + "_" + s);
    }

    private static void deleteAlias(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Any error while opening the store or deleting the entry is swallowed.
            if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        } catch (Exception ignored) { /* best-effort */ }
    }

    // -- Tower Cloud refresh token (Keystore-sealed, same scheme as above) --
    private static final String CLOUD_KEY_ALIAS = "tower_cloud_refresh_key";
    /**
     * The cloud alias and pref keys carry no account suffix, so one token is shared by all
     * accounts within the same prefs.
     */
    static final String CLOUD_PREF_IV = "cloud_rt_iv";
    static final String CLOUD_PREF_CT = "cloud_rt_ct";

    static boolean hasCloudToken(SharedPreferences p) { return has(p, CLOUD_PREF_IV, CLOUD_PREF_CT); }
    static void saveCloudToken(SharedPreferences p, String plaintext) throws Exception {
        save(p, CLOUD_PREF_IV, CLOUD_PREF_CT, CLOUD_KEY_ALIAS, plaintext);
    }
    static String loadCloudToken(SharedPreferences p) {
        return load(p, CLOUD_PREF_IV, CLOUD_PREF_CT, CLOUD_KEY_ALIAS);
    }
    static void clearCloudToken(SharedPreferences p) {
        clear(p, CLOUD_PREF_IV, CLOUD_PREF_CT, CLOUD_KEY_ALIAS);
    }

    private static boolean has(SharedPreferences p, String ivKey, String ctKey) {
        // An empty string counts as absent, so a pair with only one half written reads as nothing
        // saved.
        return !p.getString(ivKey, "").isEmpty() && !p.getString(ctKey, "").isEmpty();
    }

    private static void save(SharedPreferences p, String ivKey, String ctKey,
            String alias, String data) throws Exception {
        CryptoBox.Sealed s;
        try {
            // If encryption fails for any reason, both prefs and the key are cleared and a fresh
            // key is generated for a second attempt, which may throw. The previous ciphertext can
            // no longer be read after that.
            s = CryptoBox.encrypt(getOrCreateKey(alias), data);
        } catch (Exception ex) {
            clear(p, ivKey, ctKey, alias);
            s = CryptoBox.encrypt(getOrCreateKey(alias), data);
        }
        // apply() writes asynchronously and reports no failure to the caller.
        p.edit()
                .putString(ivKey, Base64.encodeToString(s.iv, Base64.NO_WRAP))
                .putString(ctKey, Base64.encodeToString(s.ciphertext, Base64.NO_WRAP))
                .apply();
    }

    private static String load(SharedPreferences p, String ivKey, String ctKey, String alias) {
        if (!has(p, ivKey, ctKey)) return null;
        try {
            byte[] iv = Base64.decode(p.getString(ivKey, ""), Base64.NO_WRAP);
            byte[] ct = Base64.decode(p.getString(ctKey, ""), Base64.NO_WRAP);
            SecretKey key = existingKey(alias);
            // load never creates a key; a deleted or never-created alias makes the stored
            // ciphertext read as null.
            if (key == null) return null;
            // Base64 and decryption errors land in the catch and give null, so a corrupt entry
            // looks the same as no entry.
            return CryptoBox.decrypt(key, iv, ct);
        } catch (Exception e) {
            return null;
        }
    }

    private static void clear(SharedPreferences p, String ivKey, String ctKey, String alias) {
        // The prefs are removed first, so even if the Keystore step fails, has() reports nothing
        // saved.
        p.edit().remove(ivKey).remove(ctKey).apply();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        } catch (Exception ignored) {}
    }

    private static SecretKey existingKey(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(alias)) return null;
        // Keystore keys have no entry password, hence the null.
        return (SecretKey) ks.getKey(alias, null);
    }

    private static SecretKey getOrCreateKey(String alias) throws Exception {
        SecretKey existing = existingKey(alias);
        if (existing != null) return existing;
        // The key is generated inside the Android Keystore and later fetched only by alias. It is
        // a 256-bit AES key for encryption and decryption, with GCM block mode and no padding.
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }
}
