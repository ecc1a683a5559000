/*
 * Authenticated encryption for SecureStore: AES-GCM with a fresh IV from the cipher each time.
 */
package iq.kader.tower.subscribers;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * decrypt has to be given the iv that encrypt returned with the same ciphertext; GCM's 128-bit tag
 * makes doFinal throw when the key, iv or ciphertext do not match.
 */
final class CryptoBox {
    private CryptoBox() {}

    static final class Sealed {
        final byte[] iv;
        final byte[] ciphertext;

        Sealed(byte[] iv, byte[] ciphertext) {
            this.iv = iv;
            this.ciphertext = ciphertext;
        }
    }

    static Sealed encrypt(SecretKey key, String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider makes one for this encryption, and getIV reads it back
        // into Sealed.
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return new Sealed(c.getIV(), ct);
    }

    static String decrypt(SecretKey key, byte[] iv, byte[] ct) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), StandardCharsets.UTF_8);
    }
}
