/*
 * Encrypts with AES-128 in CBC mode with PKCS#5 padding. A fresh IV and the cipher text are packed
 * into one Base64 string, which decrypt splits apart again.
 */
package com.oe.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Reversible encryption of short settings, such as stored credentials, so they are not kept as
 * plain text. The key is fixed in the code, so this hides values from casual reading only.
 * Results are Base64 text, safe to store in a properties file.
 */
public class EncDec {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * The key is the first 16 bytes of the SHA-256 of a fixed string, which makes it an AES-128
     * key.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            Arrays.copyOf(DigestUtils.sha256("com.oe.common.util.EncDec"), 16), "AES");

    /**
     * A random IV is put in front of the cipher text, so the same text encrypts differently each
     * time.
     */
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            // Padding rounds up to whole 16-byte blocks. For example, 5 bytes of UTF-8 become 16,
            // so the output is 32 bytes, or 44 Base64 characters. Even an empty string gives one
            // full block. A null plain text throws NullPointerException.
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout: the 16 IV bytes first, then the cipher text.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to encrypt", ex);
        }
    }

    /**
     * @throws IllegalArgumentException when the text was not made by encrypt
     */
    public static String decrypt(String cipherText) {
        try {
            // Text that is not Base64 throws IllegalArgumentException here already, outside the
            // catch.
            byte[] in = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Fewer than 16 decoded bytes make IvParameterSpec throw IllegalArgumentException. A
            // cipher text that is not whole blocks, or whose padding check fails, makes doFinal
            // throw, and the catch reports it as IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Unable to decrypt", ex);
        }
    }
}
