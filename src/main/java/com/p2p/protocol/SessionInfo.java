/*
 * Decodes a session record from a byte array at a given offset into public fields; the default
 * constructor gives an all-zero record.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class SessionInfo {
    public int id = 0;
    public int timestamp = 0;
    public int expiry = 0;
    public byte allowed = 0;
    public byte[] mask = new byte[7];
    public byte[] sensitive = new byte[4];
    public byte active = 0;
    public byte state = 0;
    public byte[] payload = new byte[26];

    public SessionInfo() {
        reset();
    }

    private void reset() {
        Arrays.fill(this.mask, (byte) 0);
        Arrays.fill(this.sensitive, (byte) 0);
        Arrays.fill(this.payload, (byte) 0);
    }

    /**
     * Null data leaves everything zeroed; otherwise id is at offset, timestamp at +4, expiry at
     * +8, allowed at +12, mask at +13 (7 bytes), sensitive at +20 (4 bytes), active at +24 and
     * state at +25.
     */
    public SessionInfo(byte[] data, int offset) {
        reset();
        if (data == null) {
            return;
        }
        int index = offset;
        this.id = ByteUtils.readIntAt(data, index);
        index += 4;
        this.timestamp = ByteUtils.readIntAt(data, index);
        index += 4;
        this.expiry = ByteUtils.readIntAt(data, index);
        index += 4;
        this.allowed = data[index];
        index++;
        System.arraycopy(data, index, this.mask, 0, this.mask.length);
        index += this.mask.length;
        System.arraycopy(data, index, this.sensitive, 0, this.sensitive.length);
        index += this.sensitive.length;
        this.active = data[index];
        this.state = data[index + 1];
    }
}
