/*
 * Holds a connection setting record and converts it between a byte array and its fields; the
 * offset constructor reads the same layout that toBytes writes.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class ConnectionConfig {
    public int id = 1;
    public byte major = 1;
    public byte minor = 0;
    public short timeout = 600;
    public byte actionType = 0;
    public byte[] pad = new byte[3];

    private void reset() {
        Arrays.fill(this.pad, (byte) 0);
    }

    public ConnectionConfig() {
        reset();
    }

    /**
     * With null data the defaults stay: id 1, major 1, minor 0, timeout 600. Otherwise the id is
     * read at offset, major at +4, minor at +5, timeout at +6 and actionType at +8; pad is not
     * read.
     */
    public ConnectionConfig(byte[] data, int offset) {
        reset();
        if (data == null) {
            return;
        }
        this.id = ByteUtils.readIntAt(data, offset);
        int index = offset + 4;
        this.major = data[index];
        int index2 = index + 1;
        this.minor = data[index2];
        this.timeout = ByteUtils.readShortAt(data, index2 + 1);
        this.actionType = data[index2 + 3];
    }

    public byte[] toBytes() {
        // After the nine written bytes come three zero bytes, which pad never fills.
        byte[] buf = new byte[12];
        Arrays.fill(buf, (byte) 0);
        byte[] idBytes = ByteUtils.intToBytes(this.id);
        System.arraycopy(idBytes, 0, buf, 0, idBytes.length);
        int index = idBytes.length + 0;
        buf[index] = this.major;
        int index2 = index + 1;
        buf[index2] = this.minor;
        int index3 = index2 + 1;
        byte[] timeoutBytes = ByteUtils.shortToBytes(this.timeout);
        System.arraycopy(timeoutBytes, 0, buf, index3, timeoutBytes.length);
        buf[index3 + timeoutBytes.length] = this.actionType;
        return buf;
    }

    public int getTimeout() {
        return this.timeout;
    }
}
