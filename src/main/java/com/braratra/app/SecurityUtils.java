/*
 * Reversible string encoding. encryptUrl XORs each UTF-8 byte with the key byte at the same
 * position modulo the key length, then Base64-encodes without line breaks. decryptUrl decodes the
 * Base64 and applies the same XOR, which restores the bytes because XORing twice with the same
 * byte cancels out (0x41 ^ 0x0F = 0x4E, and 0x4E ^ 0x0F = 0x41). Both methods return null on any
 * exception.
 */
package com.braratra.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class SecurityUtils {
    /**
     * Shared by both methods; changing it makes strings encoded earlier decode to different text.
     */
    private static final byte[] FIXED_KEY = "".getBytes(StandardCharsets.UTF_8);

    public static String decryptUrl(String input) {
        try {
            byte[] decodedBytes = Base64.decode(input, Base64.NO_WRAP);
            for (int i = 0; i < decodedBytes.length; i++) {
                // i modulo the key length repeats the key across inputs longer than the key.
                decodedBytes[i] = (byte) (decodedBytes[i] ^ FIXED_KEY[i % FIXED_KEY.length]);
            }
            return new String(decodedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptUrl(String input) {
        try {
            // A null input throws NullPointerException here, which the catch turns into a null
            // result.
            byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
            byte[] encryptedBytes = new byte[inputBytes.length];
            for (int i = 0; i < inputBytes.length; i++) {
                encryptedBytes[i] = (byte) (inputBytes[i] ^ FIXED_KEY[i % FIXED_KEY.length]);
            }
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
