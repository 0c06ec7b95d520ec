/*
 * Reads a sequence number from the first four bytes via ByteUtils.bytesToInt, but only when the
 * buffer holds at least eight bytes; shorter input leaves 0 and null input throws.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class Sequence {
    private int sequenceNumber = 0;

    public Sequence(byte[] data) {
        if (data.length >= 8) {
            byte[] intBytes = new byte[4];
            System.arraycopy(data, 0, intBytes, 0, intBytes.length);
            int length = intBytes.length;
            this.sequenceNumber = ByteUtils.bytesToInt(intBytes);
            return;
        }
    }

    public int getValue() {
        return this.sequenceNumber;
    }
}
