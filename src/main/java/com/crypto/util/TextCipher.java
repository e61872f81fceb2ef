/*
 * Encrypts and decrypts strings with AES in CBC mode, using the SHA-256 digest of a key string as
 * the key. encrypt draws a fresh random IV on every call and returns Base64 of the IV followed by
 * the ciphertext. decrypt splits that same layout apart again, so the two must agree on the IV
 * length, the cipher mode and the Base64 flags.
 */
package com.crypto.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts the values that the screens keep in the preferences: AES with a key made from the key string. */
public class TextCipher {
    /**
     * One AES block long; every encrypted value carries its IV in its first 16 bytes.
     */
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec keyFor(String key) throws GeneralSecurityException {
        // A SHA-256 digest is always 32 bytes, so key strings of any length give an AES-256 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public static String encrypt(String key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call means the same text encrypts differently each time, so stored
        // values can't be compared as strings.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Example: a 1-byte text pads to one 16-byte block, so out holds 16 + 16 = 32 bytes before
        // Base64.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws GeneralSecurityException {
        byte[] in;
        try {
            in = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Wrapping keeps decrypt's only checked failure a GeneralSecurityException, so callers
            // handle bad Base64 the same way as bad ciphertext.
            throw new GeneralSecurityException("not Base64 text", e);
        }
        // A value of at most 16 bytes holds no ciphertext after the IV, so it is rejected here.
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("too short to decrypt");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
