package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class RecordEncoder {
    public static byte[] encodeRecord(int id, int flags, int layer, int entry, int value) {
        byte[] buf = new byte[20];
        Arrays.fill(buf, (byte) 0);
        byte[] part = ByteUtils.intToBytes(id);
        System.arraycopy(part, 0, buf, 0, part.length);
        int offset = part.length + 0;
        byte[] fPart = ByteUtils.shortToBytes((short) flags);
        System.arraycopy(fPart, 0, buf, offset, fPart.length);
        int offset2 = offset + fPart.length;
        byte[] lPart = ByteUtils.shortToBytes((short) layer);
        System.arraycopy(lPart, 0, buf, offset2, lPart.length);
        int offset3 = offset2 + lPart.length;
        byte[] ePart = ByteUtils.intToBytes(entry);
        System.arraycopy(ePart, 0, buf, offset3, ePart.length);
        int offset4 = offset3 + ePart.length;
        byte[] gaps = ByteUtils.intToBytes(0);
        System.arraycopy(gaps, 0, buf, offset4, gaps.length);
        int offset5 = offset4 + gaps.length;
        byte[] vPart = ByteUtils.intToBytes(value);
        System.arraycopy(vPart, 0, buf, offset5, vPart.length);
        int len = vPart.length;
        return buf;
    }
}
