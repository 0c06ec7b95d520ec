/*
 * Reads three consecutive 4-byte ints from the start of a buffer through one reused scratch array
 * when it holds at least 16 bytes; otherwise the fields keep -1, -1 and 0, and null input throws.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class VersionInfo {
    private int magic = -1;
    private int major = -1;
    private int minor = 0;

    public VersionInfo(byte[] data) {
        if (data.length >= 16) {
            byte[] buf = new byte[4];
            System.arraycopy(data, 0, buf, 0, buf.length);
            int index = buf.length + 0;
            this.magic = ByteUtils.bytesToInt(buf);
            System.arraycopy(data, index, buf, 0, buf.length);
            index += buf.length;
            this.major = ByteUtils.bytesToInt(buf);
            System.arraycopy(data, index, buf, 0, buf.length);
            int len = buf.length;
            this.minor = ByteUtils.bytesToInt(buf);
            return;
        }
    }

    /**
     * Returns the int read from bytes 0 to 3, or -1 if the buffer was too short.
     */
    public int getMajor() {
        return this.magic;
    }

    public int getMinor() {
        return this.major;
    }

    public int getPatch() {
        return this.minor;
    }
}
