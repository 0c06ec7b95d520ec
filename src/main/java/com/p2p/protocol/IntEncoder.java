/*
 * Writes an int through ByteUtils.intToBytes into the front of a zeroed 8-byte buffer; any bytes
 * past the encoded value stay zero.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class IntEncoder {
    public static byte[] encodeInt(int v) {
        byte[] buf = new byte[8];
        Arrays.fill(buf, (byte) 0);
        byte[] val = ByteUtils.intToBytes(v);
        System.arraycopy(val, 0, buf, 0, val.length);
        int len = val.length;
        return buf;
    }
}
