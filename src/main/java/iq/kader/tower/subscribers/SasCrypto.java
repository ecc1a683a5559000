package iq.kader.tower.subscribers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a payload in the OpenSSL-compatible passphrase format: AES-256-CBC with PKCS#7 padding
 * and an 8-byte random salt; the key and IV come from the OpenSSL {@code EVP_BytesToKey} KDF
 * (iteration count 1, MD5). The output is base64 of {@code "Salted__" || salt || ciphertext}.
 */
final class SasCrypto {

    /** Passphrase the receiving side decrypts with. */
    private static final String PASSPHRASE = "abcdefghijuklmno0123456789012345";

    private SasCrypto() {}

    /** Encrypts {@code plain} to a base64 string. */
    static String encryptPayload(String plain) throws Exception {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt); // 8 random salt bytes
        byte[][] keyIv = evpBytesToKey(PASSPHRASE.getBytes(StandardCharsets.UTF_8), salt);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // == PKCS#7 for AES
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"),
                new IvParameterSpec(keyIv[1]));
        byte[] ciphertext = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

        byte[] magic = "Salted__".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[magic.length + salt.length + ciphertext.length];
        System.arraycopy(magic, 0, out, 0, magic.length);
        System.arraycopy(salt, 0, out, magic.length, salt.length);
        System.arraycopy(ciphertext, 0, out, magic.length + salt.length, ciphertext.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** OpenSSL EVP_BytesToKey (MD5, 1 iteration) → {32-byte key, 16-byte IV}. */
    private static byte[][] evpBytesToKey(byte[] password, byte[] salt) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        final int keyIvLen = 48; // 32 key + 16 IV
        byte[] derived = new byte[keyIvLen];
        byte[] block = new byte[0];
        int offset = 0;
        while (offset < keyIvLen) {
            md5.reset();
            md5.update(block);
            md5.update(password);
            md5.update(salt);
            block = md5.digest();
            int copy = Math.min(block.length, keyIvLen - offset);
            System.arraycopy(block, 0, derived, offset, copy);
            offset += copy;
        }
        byte[] key = Arrays.copyOfRange(derived, 0, 32);
        byte[] iv = Arrays.copyOfRange(derived, 32, 48);
        return new byte[][]{key, iv};
    }
}
