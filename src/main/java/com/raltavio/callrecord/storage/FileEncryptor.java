/*
 * Encrypts and decrypts whole files with AES-256 in CBC mode with PKCS5 padding, keeping all of
 * the data in memory. Both encrypt and decrypt read the input fully, run one doFinal and then
 * write the output. Errors are logged and swallowed, so neither method reports failure to its
 * caller.
 */
package com.raltavio.callrecord.storage;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of whole files. The AES key is the SHA-256 of the key string, so any string
 * serves as a key. The output starts with the random IV. The input is read whole before the
 * output is written, so a file may be encrypted or decrypted in place.
 */
public class FileEncryptor {

    private static final String TAG = "FileEncryptor";
    /**
     * This is AES's block size. CBC needs an IV of exactly one block, and decrypt reads back this
     * many leading bytes.
     */
    private static final int IV_LENGTH = 16;

    public static void encrypt(String key, File in, File out) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            // Padding rounds the data up to the next 16-byte block. A 100-byte file becomes 16 +
            // 112 = 128 bytes, and a 96-byte file also becomes 16 + 112, since a full block of
            // padding is added.
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(read(in));
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(iv);
                os.write(data);
            }
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "encrypt " + in, e);
        }
    }

    /**
     * Leaves the output untouched when the input can't be read or the key is wrong.
     */
    public static void decrypt(String key, File in, File out) {
        try {
            byte[] all = read(in);
            byte[] iv = new byte[IV_LENGTH];
            // An input shorter than 16 bytes makes this copy throw, and the RuntimeException catch
            // turns that into a log line.
            System.arraycopy(all, 0, iv, 0, IV_LENGTH);
            byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(data);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "decrypt " + in, e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException, IOException {
        // SHA-256 yields 32 bytes, so the derived key is always an AES-256 key, whatever the
        // length of the key string.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream is = new FileInputStream(file)) {
            int off = 0;
            while (off < data.length) {
                // read may return fewer bytes than asked, so the loop keeps reading. A file that
                // shrinks after length() was taken ends in an IOException.
                int n = is.read(data, off, data.length - off);
                if (n < 0) throw new IOException("short read " + file);
                off += n;
            }
        }
        return data;
    }
}
