/*
 * Encodes one 20-byte record from five integers in a single static call. Fields are written back
 * to back, and each offset is derived from the length of the previous part.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class RecordEncoder {
    public static byte[] encodeRecord(int id, int kind, int brand, int step, int code) {
        byte[] buf = new byte[20];
        Arrays.fill(buf, (byte) 0);
        byte[] part = ByteUtils.intToBytes(id);
        System.arraycopy(part, 0, buf, 0, part.length);
        int offset = part.length + 0;
        // kind and brand are cast to short, so only their low 16 bits survive: a kind of 70000 is
        // written as 4464.
        byte[] kindPart = ByteUtils.shortToBytes((short) kind);
        System.arraycopy(kindPart, 0, buf, offset, kindPart.length);
        int offset2 = offset + kindPart.length;
        byte[] brandPart = ByteUtils.shortToBytes((short) brand);
        System.arraycopy(brandPart, 0, buf, offset2, brandPart.length);
        int offset3 = offset2 + brandPart.length;
        byte[] stepPart = ByteUtils.intToBytes(step);
        System.arraycopy(stepPart, 0, buf, offset3, stepPart.length);
        int offset4 = offset3 + stepPart.length;
        // Four zero bytes sit between step and code. With 4-byte ints and 2-byte shorts, code
        // occupies bytes 16..19.
        byte[] gaps = ByteUtils.intToBytes(0);
        System.arraycopy(gaps, 0, buf, offset4, gaps.length);
        int offset5 = offset4 + gaps.length;
        byte[] codePart = ByteUtils.intToBytes(code);
        System.arraycopy(codePart, 0, buf, offset5, codePart.length);
        return buf;
    }
}
