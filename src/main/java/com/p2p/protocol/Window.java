/*
 * Reads three consecutive 4-byte ints into slot, start and end when the buffer holds at least 12
 * bytes; shorter input leaves all three at -1, and null input throws.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class Window {
    private int slot = -1;
    private int start = -1;
    private int end = -1;

    public Window(byte[] data) {
        if (data.length >= 12) {
            byte[] buf = new byte[4];
            System.arraycopy(data, 0, buf, 0, buf.length);
            int index = buf.length + 0;
            this.slot = ByteUtils.bytesToInt(buf);
            System.arraycopy(data, index, buf, 0, buf.length);
            index += buf.length;
            this.start = ByteUtils.bytesToInt(buf);
            System.arraycopy(data, index, buf, 0, buf.length);
            int len = buf.length;
            this.end = ByteUtils.bytesToInt(buf);
            return;
        }
    }

    /**
     * The value comes from bytes 4 to 7, and getEnd's from bytes 8 to 11.
     */
    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }
}
