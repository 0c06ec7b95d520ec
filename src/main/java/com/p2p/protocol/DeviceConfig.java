/*
 * Maps a device configuration record to public fields and back: the offset constructor parses a
 * record, setName and the fields change it, and toBytes writes the same layout into 36 bytes, of
 * which the first 28 carry data.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class DeviceConfig {
    public int deviceId = 0;
    public short zoneType = 0;
    public byte flags = 0;
    public byte state = 0;
    public short threshold = 0;
    public byte sceneMode = 0;
    public byte rstat = 0;
    public byte[] label = new byte[16];
    public int[] extra = new int[2];

    private void clear() {
        Arrays.fill(this.label, (byte) 0);
    }

    public DeviceConfig() {
        clear();
    }

    /**
     * Reads deviceId at offset, zoneType at +4, flags at +6, state at +7, threshold at +8,
     * sceneMode at +10, rstat at +11 and the 16 label bytes at +12..+27. Null data keeps the
     * zeroed defaults.
     */
    public DeviceConfig(byte[] data, int offset) {
        clear();
        if (data == null) {
            return;
        }
        this.deviceId = ByteUtils.readIntAt(data, offset);
        int index = offset + 4;
        this.zoneType = ByteUtils.readShortAt(data, index);
        int index2 = index + 2;
        this.flags = data[index2];
        int index3 = index2 + 1;
        this.state = data[index3];
        this.threshold = ByteUtils.readShortAt(data, index3 + 1);
        // Skips state's byte plus the two threshold bytes, so sceneMode is read at offset+10.
        int index4 = index3 + 3;
        this.sceneMode = data[index4];
        int index5 = index4 + 1;
        this.rstat = data[index5];
        System.arraycopy(data, index5 + 1, this.label, 0, this.label.length);
    }

    public int isEnabled() {
        // Tests bit 1 only: flags 0x03 gives 1, and flags 0x01 gives 0.
        return (this.flags & 2) != 0 ? 1 : 0;
    }

    public void setName(String name) {
        Arrays.fill(this.label, (byte) 0);
        if (name == null) {
            return;
        }
        // Encodes with the platform default charset and keeps at most 16 bytes. A longer name is
        // cut, possibly inside a multi-byte character, and a name of exactly 16 bytes leaves no
        // zero terminator.
        byte[] bytes = name.getBytes();
        int srcLen = bytes.length;
        System.arraycopy(bytes, 0, this.label, 0, srcLen > this.label.length ? this.label.length : srcLen);
    }

    public byte[] toBytes() {
        byte[] buf = new byte[36];
        Arrays.fill(buf, (byte) 0);
        byte[] idBytes = ByteUtils.intToBytes(this.deviceId);
        System.arraycopy(idBytes, 0, buf, 0, idBytes.length);
        int index = idBytes.length + 0;
        byte[] zoneTypeBytes = ByteUtils.shortToBytes(this.zoneType);
        System.arraycopy(zoneTypeBytes, 0, buf, index, zoneTypeBytes.length);
        int index2 = index + zoneTypeBytes.length;
        buf[index2] = this.flags;
        int index3 = index2 + 1;
        buf[index3] = this.state;
        int index4 = index3 + 1;
        byte[] thresholdBytes = ByteUtils.shortToBytes(this.threshold);
        System.arraycopy(thresholdBytes, 0, buf, index4, thresholdBytes.length);
        int index5 = index4 + thresholdBytes.length;
        buf[index5] = this.sceneMode;
        int index6 = index5 + 1;
        buf[index6] = this.rstat;
        System.arraycopy(this.label, 0, buf, index6 + 1, this.label.length);
        int length = this.label.length;
        return buf;
    }

    public String getName() {
        return ByteUtils.readCString(this.label, 0, this.label.length);
    }
}
