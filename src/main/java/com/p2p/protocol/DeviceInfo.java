/*
 * Decodes a device record from a byte array into public fields, reading fixed-width fields at
 * fixed offsets from a caller-given start; the no-argument constructor yields an all-zero record.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class DeviceInfo {
    public byte[] name = new byte[24];
    public byte[] info = new byte[36];
    public int uid = 0;
    public short code = 0;
    public byte voice = 0;
    public byte sound = 0;
    public short version = 0;
    public byte[] version2 = new byte[6];

    private void clear() {
        Arrays.fill(this.name, (byte) 0);
        Arrays.fill(this.info, (byte) 0);
        Arrays.fill(this.version2, (byte) 0);
    }

    public DeviceInfo() {
        clear();
    }

    /**
     * A null array leaves every field zeroed; otherwise the fields sit at offset+0 name (24
     * bytes), +24 info (36 bytes), +60 uid, +64 code, +66 voice, +67 sound and +68 version, so the
     * caller must supply enough bytes past offset or the copy or indexing throws.
     */
    public DeviceInfo(byte[] data, int offset) {
        clear();
        if (data == null) {
            return;
        }
        int index = offset;
        System.arraycopy(data, index, this.name, 0, this.name.length);
        index += this.name.length;
        System.arraycopy(data, index, this.info, 0, this.info.length);
        index += this.info.length;
        this.uid = ByteUtils.readIntAt(data, index);
        index += 4;
        this.code = ByteUtils.readShortAt(data, index);
        index += 2;
        this.voice = data[index];
        index++;
        this.sound = data[index];
        this.version = ByteUtils.readShortAt(data, index + 1);
    }

    public String getName() {
        return ByteUtils.readCString(this.name, 0, this.name.length);
    }

    /** The device type code of the device info reply. */
    public int getDeviceType() {
        return this.code;
    }
}
