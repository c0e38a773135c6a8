/*
 * Byte and string helpers: hex formatting, message digests by algorithm name through
 * java.security.MessageDigest, and a mirror that maps each digit and ASCII letter to the character
 * at the same distance from the other end of its range.
 */
package com.norraro.brickjump.platform;

import android.support.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Encoding {
    static final private HashMap<String, byte[]> cache = new HashMap<>();


    static final private String HEX_DIGS = "0123456789ABCDEF";
    @Nullable
    public static String toHex(byte[] data) {
        String result = "";
        // A null array yields an empty string, not null.
        if(data != null) {
            StringBuffer sb = new StringBuffer(data.length * 2);
            for (int i = 0; i < data.length; i += 1) {
                byte c = data[i];
                // The mask handles negative bytes: -1 widens to 0xFFFFFFFF, and >>>4 with &0x0f
                // gives 15, so it prints "FF".
                sb.append(HEX_DIGS.charAt((c >>> 4) & 0x0f));
                sb.append(HEX_DIGS.charAt(c & 0x0f));
            }
            result = sb.toString();
        }
        return result;
    }
    @Nullable
    public static byte[] digest(byte[] data, String algorithm) {
        MessageDigest dig = null;
        try {
            dig = MessageDigest.getInstance(algorithm);
        }
        catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            // An unknown algorithm name gives null rather than an exception.
            return null;
        }
        dig.update(data);
        return dig.digest();
    }

    public static String substituteChars(String raw) {
        int sz = raw.length();
        StringBuilder buf = new StringBuilder(sz);
        for (int i = 0; i < sz; i += 1) {
            char c = raw.charAt(i);
            // '0' becomes '9', 'a' becomes 'z' and 'B' becomes 'Y'; other characters pass through,
            // and applying the method twice returns the input.
            if (c >= '0' && c <= '9') {
                c = (char)('0' + '9' - c);
            }
            else if (c >= 'a' && c <= 'z') {
                c = (char)('a' + 'z' - c);
            }
            else if (c >= 'A' && c <= 'Z') {
                c = (char)('A' + 'Z' - c);
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public static String substituteCharsCompat(String raw) {
        return substituteChars(raw);
    }
}
