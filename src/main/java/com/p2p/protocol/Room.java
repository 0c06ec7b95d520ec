/*
 * Holds a room's id, 24-byte name and one-byte kind, filled either from a record by the offset
 * constructor or through the setters.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class Room {
    private int id = 0;
    private byte[] name = new byte[24];
    private byte type = 0;

    private void clear() {
        Arrays.fill(this.name, (byte) 0);
    }

    public Room() {
        clear();
    }

    public int getKind() {
        return this.type & 255;
    }

    /**
     * Reads the id at offset, the name at +4..+27 and the kind byte at +28; null data leaves a
     * zeroed room.
     */
    public Room(byte[] data, int offset) {
        clear();
        if (data == null) {
            return;
        }
        this.id = ByteUtils.readIntAt(data, offset);
        System.arraycopy(data, offset + 4, this.name, 0, this.name.length);
        this.type = data[offset + 4 + this.name.length];
    }

    public void setName(String name) {
        Arrays.fill(this.name, (byte) 0);
        if (name == null) {
            return;
        }
        byte[] bytes = name.getBytes();
        int srcLen = bytes.length;
        System.arraycopy(bytes, 0, this.name, 0, srcLen > this.name.length ? this.name.length : srcLen);
    }

    public void setId(int v) {
        this.id = v;
    }

    public String getName() {
        return ByteUtils.readCString(this.name, 0, this.name.length);
    }

    /**
     * Keeps only the low 8 bits, and getKind returns them unsigned: setKind(300) reads back as 44.
     */
    public void setKind(int k) {
        this.type = (byte) k;
    }

    public int getId() {
        return this.id;
    }
}
