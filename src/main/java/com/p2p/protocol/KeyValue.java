/*
 * Packs an integer key and value into an 8-byte record and parses them back, with the key at
 * offset and the value at offset+4. Null data in the constructor leaves both at 0.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class KeyValue {
    public int key = 0;
    public int value = 0;

    public KeyValue() {
    }

    public KeyValue(byte[] data, int offset) {
        if (data == null) {
            return;
        }
        this.key = ByteUtils.readIntAt(data, offset);
        this.value = ByteUtils.readIntAt(data, offset + 4);
    }

    public byte[] toBytes() {
        byte[] buf = new byte[8];
        Arrays.fill(buf, (byte) 0);
        byte[] idBytes = ByteUtils.intToBytes(this.key);
        System.arraycopy(idBytes, 0, buf, 0, idBytes.length);
        int len = idBytes.length;
        byte[] valueBytes = ByteUtils.intToBytes(this.value);
        // The value starts right after however many bytes the key produced.
        System.arraycopy(valueBytes, 0, buf, len, valueBytes.length);
        return buf;
    }
}
