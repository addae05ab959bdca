/*
 * Hashes a string with the JDK MD5 MessageDigest and returns the 16-byte digest as 32 uppercase
 * hex characters. Returns null if no MD5 provider exists.
 */
package com.zalsavo.zombies;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String EncryptStr(String strSrc) {
        String str = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] bt = strSrc.getBytes();
            byte[] tmp = md5.digest(bt);
            char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                    '9', 'A', 'B', 'C', 'D', 'E', 'F' };
            StringBuffer strBuff = new StringBuffer();
            for (byte b : tmp) {
                // Masking with 15 after the shift removes sign extension. Byte -1 gives (b>>4)&15
                // = 15 and b&15 = 15, which is written as "FF".
                strBuff.append(hexDigit[(b >> 4) & 15]);
                strBuff.append(hexDigit[b & 15]);
            }
            str = strBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        return str;
    }

}
