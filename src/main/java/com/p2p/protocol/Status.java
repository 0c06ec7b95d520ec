/*
 * Parses a status block of at least 8 bytes into a count, taken from the first four bytes, and a
 * version byte at index 4. Shorter input keeps both at 0.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class Status {
    private int count = 0;
    private byte version = 0;

    public Status(byte[] data) {
        if (data.length >= 8) {
            byte[] buf = new byte[4];
            System.arraycopy(data, 0, buf, 0, buf.length);
            int index = buf.length + 0;
            this.count = ByteUtils.bytesToInt(buf);
            this.version = data[index];
            return;
        }
    }

    public int getCount() {
        return this.count;
    }

    public int getVersion() {
        // Masked so the version reads as 0..255.
        return this.version & 255;
    }
}
