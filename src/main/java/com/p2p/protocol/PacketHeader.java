/*
 * Parses a packet header into package-visible fields; parse overwrites earlier values, or resets
 * them to type 0, version 1 and zeroed arrays on null or short input.
 */
package com.p2p.protocol;

import java.util.Arrays;

public class PacketHeader {
    byte type = 0;
    byte version = 1;
    byte[] path = new byte[4];
    byte[] extra = new byte[64];

    private void reset() {
        this.type = (byte) 0;
        this.version = (byte) 1;
        Arrays.fill(this.path, (byte) 0);
        Arrays.fill(this.extra, (byte) 0);
    }

    public void parse(byte[] data, int offset) {
        if (data == null || data.length < 80) {
            reset();
            return;
        }
        // Type is at offset and version at offset+1; offset+2 and +3 are skipped, path starts at
        // offset+4 and extra at offset+8.
        int index = offset + 1;
        this.type = data[offset];
        this.version = data[index];
        index += 3;
        System.arraycopy(data, index, this.path, 0, this.path.length);
        index += this.path.length;
        System.arraycopy(data, index, this.extra, 0, this.extra.length);
        int length = this.extra.length;
    }
}
