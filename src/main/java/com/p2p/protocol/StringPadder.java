/*
 * Returns a zeroed 16-byte buffer holding the first eight platform-default encoded bytes of the
 * string, or null for a null string.
 */
package com.p2p.protocol;

import java.util.Arrays;

public class StringPadder {
    public static byte[] toPaddedBytes(String s) {
        if (s == null) {
            return null;
        }
        byte[] buf = new byte[16];
        Arrays.fill(buf, (byte) 0);
        byte[] bytes = s.getBytes();
        int len = bytes.length;
        System.arraycopy(bytes, 0, buf, 0, len > 8 ? 8 : len);
        return buf;
    }
}
