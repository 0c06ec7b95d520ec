/*
 * Packs an int and two shorts back to back via ByteUtils into a zeroed 20-byte buffer; the later
 * values are cast to short, so 65537 becomes 1 and 40000 becomes -25536.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class TripleEncoder {
    public static byte[] encodeTriple(int first, int second, int third) {
        byte[] buf = new byte[20];
        Arrays.fill(buf, (byte) 0);
        byte[] part = ByteUtils.intToBytes(first);
        System.arraycopy(part, 0, buf, 0, part.length);
        int offset = part.length + 0;
        byte[] secondPart = ByteUtils.shortToBytes((short) second);
        System.arraycopy(secondPart, 0, buf, offset, secondPart.length);
        int offset2 = offset + secondPart.length;
        byte[] thirdPart = ByteUtils.shortToBytes((short) third);
        System.arraycopy(thirdPart, 0, buf, offset2, thirdPart.length);
        int len = thirdPart.length;
        return buf;
    }
}
