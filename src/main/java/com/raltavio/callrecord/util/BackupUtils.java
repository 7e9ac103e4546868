/*
 * Packs the call-record database into an encrypted zip in the backup directory and restores it
 * from there. createBackupZip gets a plain database copy from CallRecordDatabase, zips it as
 * database.zip, encrypts the archive in place with FileEncryptor and deletes the copy.
 * restoreBackup decrypts database.zip into a temporary file, extracts its entries into the same
 * directory and has CallRecordDatabase restore from them. hashString turns an account name into
 * the key both sides use.
 */
package com.raltavio.callrecord.util;

import android.content.Context;

import com.raltavio.callrecord.storage.FileEncryptor;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.database.CallRecordDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupUtils {

    /**
     * Hex-encodes the SHA-256 of the UTF-8 bytes, two lowercase digits per byte, so the result is
     * always 32 characters. A null argument fails inside the try and is rethrown as a
     * RuntimeException.
     */
    public static String hashString(String data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(data.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            // Only the first 16 bytes of the digest are used
            for (int i = 0; i < 16; i++) {
                // Masking with 0xff keeps a negative byte from sign-extending; for example,
                // (byte)0xf3 would otherwise give "fffffff3". A single digit such as "a" is padded
                // to "0a".
                String hex = Integer.toHexString(0xff & digest[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static File createBackupZip(Context context, String key) {
        CallRecordDatabase db = new CallRecordDatabase(context);
        // A fixed name, so each backup overwrites the previous archive, and restoreBackup reads
        // this same name.
        File zipFile = new File(StorageUtils.getBackupDirectory(context), "database.zip");
        File backupDB = new File(db.backupDatabase());
        try {
            BufferedInputStream origin = null;
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            int BUFFER = 2048;
            byte data[] = new byte[BUFFER];

            FileInputStream fi = new FileInputStream(backupDB);
            origin = new BufferedInputStream(fi, BUFFER);
            try {
                // The entry is stored under a bare file name with no directories, so extracting it
                // writes the file directly into the backup directory.
                ZipEntry zipEntry = new ZipEntry(backupDB.getName().substring(backupDB.getName().lastIndexOf("/") + 1));
                out.putNextEntry(zipEntry);
                int count;
                // Copies in 2048-byte chunks until read returns -1 at the end of the file.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                // Closing the zip stream writes the archive's central directory; the archive is
                // incomplete until then.
                out.close();
                origin.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            zipFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            zipFile.delete();
        } finally {
            // A failed zip leaves no archive, so the upload of it fails; a whole one is encrypted
            // in place. The plain database copy is removed in every case.
            FileEncryptor.encrypt(key, zipFile, zipFile);
            if (backupDB.exists()) backupDB.delete();
        }
        return zipFile;
    }

    /**
     * Returns true once the archive was extracted whole and the database restored from it.
     */
    public static boolean restoreBackup(Context context, String key) {
        CallRecordDatabase db = new CallRecordDatabase(context);
        File plainFile = new File(StorageUtils.getBackupDirectory(context), "database.zip.tmp");
        try {
            File zipFile = new File(StorageUtils.getBackupDirectory(context), "database.zip");

            // Decrypts the archive into a temporary copy, so the stored archive stays encrypted;
            // a wrong key or a corrupt archive leaves no copy to extract
            FileEncryptor.decrypt(key, zipFile, plainFile);
            final int BUFFER = 8192;
            File targetDirectory = new File(StorageUtils.getBackupDirectory(context));
            String basePath = targetDirectory.getCanonicalPath();
            // The trailing separator stops a sibling path from passing the prefix test; for
            // example, base "/x/backup" must not accept "/x/backup2/db".
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(plainFile)));
            FileOutputStream fos = null;
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File newFile = new File(targetDirectory, zipEntry.getName());
                String newPath = newFile.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry such as "../db" resolves
                // outside the directory. The exception aborts the whole restore, which then
                // returns false.
                if (!newPath.equals(basePath) && !newPath.startsWith(basePrefix))
                    throw new IOException("Entry is outside of the target directory: " +
                            zipEntry.getName());
                // Creates any missing parent directories for nested entries, or the directory
                // itself for a directory entry.
                File dir = zipEntry.isDirectory() ? newFile : newFile.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (zipEntry.isDirectory())
                    continue;
                try {
                    fos = new FileOutputStream(newFile);
                    int count;
                    byte[] buffer = new byte[BUFFER];
                    while ((count = zipInputStream.read(buffer)) != -1)
                        fos.write(buffer, 0, count);
                } finally {
                    // Each output file is closed after its entry, even when a write fails.
                    if (fos != null)
                        fos.close();
                }
            }
            // Reached only after every entry has been extracted; the result of the database
            // restore becomes the method's result.
            return db.restoreDatabase();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The decrypted temporary copy is deleted on every path, including the successful
            // return.
            plainFile.delete();
        }
        return false;
    }
}
