/*
 * Hashes a file's bytes with MD5 by streaming them through an 8 KB buffer, then renders the
 * 16-byte digest as 32 lower-case hex digits.
 */
package com.yy.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {

    /** Lower-case hex MD5 of the file's content, null when it cannot be read. */
    public static String fileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest.digest()) {
                // Each byte gives two digits, high nibble first; the masks drop sign extension, so
                // byte 0xA3 (-93) gives "a" then "3".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, whether a read error or no MD5 provider, gives null, never a partial
            // hash.
            return null;
        }
    }
}
