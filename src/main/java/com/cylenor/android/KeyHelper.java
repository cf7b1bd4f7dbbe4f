/*
 * Encrypts and decrypts the values that Common keeps in the preferences file. AES-GCM with a
 * random IV a value; the key is made once and kept in a file in the app's private storage. The
 * result is Base64 text of IV and ciphertext, and decrypt throws on any text it did not make.
 */
package com.cylenor.android;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyHelper {
    private static final String KEY_FILE = "KeyHelper.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final KeyHelper instance = new KeyHelper();

    public static KeyHelper getInstance(Context context) {
        return instance;
    }

    public String encrypt(Context context, String value) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public String decrypt(Context context, String value) throws Exception {
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static synchronized SecretKeySpec getKey(Context context) throws Exception {
        File file = new File(context.getFilesDir(), KEY_FILE);
        if (!file.exists()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            Files.write(file.toPath(), generator.generateKey().getEncoded());
        }
        return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
    }
}
