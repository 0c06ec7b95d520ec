/*
 * Builds a 40-byte command packet from public header fields and a 30-byte body: callers set id,
 * major, minor, flag and pad directly, load the body with setPayload, then call toBytes to get the
 * wire form.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class CommandMessage {
    public static int packetSize = 40;
    public int id = 0;
    public short major = 0;
    public short minor = 0;
    public byte flag = 0;
    public byte pad = 0;
    public byte[] body = new byte[30];

    private void clear() {
        Arrays.fill(this.body, (byte) 0);
    }

    public CommandMessage() {
        clear();
    }

    /**
     * Copies at most 30 bytes. Bytes past extra.length keep whatever an earlier call stored,
     * because only the constructor zeroes the body.
     */
    public void setPayload(byte[] extra) {
        if (extra == null) {
            return;
        }
        System.arraycopy(extra, 0, this.body, 0, extra.length > this.body.length ? this.body.length : extra.length);
    }

    public byte[] toBytes() {
        byte[] buf = new byte[packetSize];
        Arrays.fill(buf, (byte) 0);
        byte[] idBytes = ByteUtils.intToBytes(this.id);
        System.arraycopy(idBytes, 0, buf, 0, idBytes.length);
        int index = idBytes.length + 0;
        byte[] majBytes = ByteUtils.shortToBytes(this.major);
        System.arraycopy(majBytes, 0, buf, index, majBytes.length);
        // the two bytes reserved for minor follow major
        byte[] minBytes = ByteUtils.shortToBytes(this.minor);
        System.arraycopy(minBytes, 0, buf, index + majBytes.length, minBytes.length);
        // With 4-byte ints and 2-byte shorts, flag lands at 8, pad at 9 and the body at 10..39,
        // which fills packetSize exactly.
        int index2 = index + majBytes.length + 2;
        buf[index2] = this.flag;
        int index3 = index2 + 1;
        buf[index3] = this.pad;
        System.arraycopy(this.body, 0, buf, index3 + 1, this.body.length);
        int length = this.body.length;
        return buf;
    }
}
