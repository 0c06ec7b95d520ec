/*
 * Converts a serializable time entry between its fields and a 24-byte record; the constructor
 * reads the same layout that toBytes writes.
 */
package com.p2p.protocol;

import java.io.Serializable;
import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class TimeInfo implements Serializable {
    public byte type = 0;
    public int start = 0;
    public int end = 0;
    public int day = 0;

    public TimeInfo() {
    }

    public TimeInfo(byte[] data, int offset) {
        if (data == null) {
            return;
        }
        this.type = data[offset];
        // The three bytes after type are skipped, so start is read at offset+4, end at +8 and day
        // at +12.
        int index = offset + 1 + 3;
        this.start = ByteUtils.readIntAt(data, index);
        int index2 = index + 4;
        this.end = ByteUtils.readIntAt(data, index2);
        this.day = ByteUtils.readIntAt(data, index2 + 4);
    }

    public byte[] toBytes() {
        // Bytes 1..3 stay zero, and so do 16..23 when ints take four bytes as the reader's offsets
        // assume; only type, start, end and day are written.
        byte[] buf = new byte[24];
        Arrays.fill(buf, (byte) 0);
        buf[0] = this.type;
        byte[] startBytes = ByteUtils.intToBytes(this.start);
        System.arraycopy(startBytes, 0, buf, 4, startBytes.length);
        int index = 4 + startBytes.length;
        byte[] endBytes = ByteUtils.intToBytes(this.end);
        System.arraycopy(endBytes, 0, buf, index, endBytes.length);
        int len = endBytes.length;
        byte[] dayBytes = ByteUtils.intToBytes(this.day);
        System.arraycopy(dayBytes, 0, buf, index + len, dayBytes.length);
        return buf;
    }
}
