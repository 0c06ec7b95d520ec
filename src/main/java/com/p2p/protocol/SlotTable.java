/*
 * Models a per-device table of three timing values, a mode flag, five integer delay slots and a 5
 * by 8 grid of switch bytes. The offset constructor parses it from a record and toBytes writes it
 * back. Setters and getters change fields between the two, and the index-checked accessors report
 * a bad index by returning -1 rather than throwing.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class SlotTable {
    private int deviceId = 0;
    private int timeEnd = 0;
    private int timeToggle = 0;
    private int timeWeb = 0;
    private byte flag = 0;
    private byte overallSwitch = 0;
    public int[] delay = new int[5];
    public byte[] switches = new byte[40];
    private byte tail = 0;

    private void clear() {
        Arrays.fill(this.delay, 0);
        Arrays.fill(this.switches, (byte) 0);
    }

    public SlotTable() {
        clear();
    }

    /**
     * Field order is deviceId, three 2-byte timing values, flag, overallSwitch, five 4-byte delays
     * from +12, the 40 switch bytes from +32 and the tail at +72, giving 73 bytes in all.
     */
    public SlotTable(byte[] data, int offset) {
        clear();
        if (data == null) {
            return;
        }
        this.deviceId = ByteUtils.readIntAt(data, offset);
        int index = offset + 4;
        short endValue = ByteUtils.readShortAt(data, index);
        index += 2;
        // Only the low byte of each timing short is kept: a stored 0x0102 becomes 2.
        this.timeEnd = endValue & 255;
        short toggleValue = ByteUtils.readShortAt(data, index);
        index += 2;
        this.timeToggle = toggleValue & 255;
        short webValue = ByteUtils.readShortAt(data, index);
        index += 2;
        this.timeWeb = webValue & 255;
        this.flag = data[index];
        index++;
        this.overallSwitch = data[index];
        index++;
        for (int i = 0; i < this.delay.length; i++) {
            this.delay[i] = ByteUtils.readIntAt(data, index);
            index += 4;
        }
        System.arraycopy(data, index, this.switches, 0, this.switches.length);
        // the tail is taken from the byte after the switch table
        this.tail = data[index + this.switches.length];
    }

    public int setSlot(int idx, int value) {
        if (idx < 0 || idx >= this.delay.length) {
            return -1;
        }
        this.delay[idx] = value;
        return 0;
    }

    /**
     * Cells are stored row by row, eight per channel: chan 2, idx 3 maps to switches[19].
     */
    public int setCell(int chan, int idx, byte status) {
        if (chan < 0 || chan >= 5 || idx < 0 || idx >= 8) {
            return -1;
        }
        this.switches[(chan * 8) + idx] = status;
        return 0;
    }

    public void setMode(byte mode) {
        this.flag = mode;
    }

    public void setId(int v) {
        this.deviceId = v;
    }

    public byte[] toBytes() {
        byte[] buf = new byte[76];
        Arrays.fill(buf, (byte) 0);
        byte[] idBytes = ByteUtils.intToBytes(this.deviceId);
        System.arraycopy(idBytes, 0, buf, 0, idBytes.length);
        int index = idBytes.length + 0;
        // The timing values are written as full shorts, so setWidth(300) serializes 300, while
        // parsing that record back yields 300 & 255 = 44.
        byte[] aBytes = ByteUtils.shortToBytes((short) this.timeEnd);
        System.arraycopy(aBytes, 0, buf, index, aBytes.length);
        int index2 = index + aBytes.length;
        byte[] bBytes = ByteUtils.shortToBytes((short) this.timeToggle);
        System.arraycopy(bBytes, 0, buf, index2, bBytes.length);
        int index3 = index2 + bBytes.length;
        byte[] cBytes = ByteUtils.shortToBytes((short) this.timeWeb);
        System.arraycopy(cBytes, 0, buf, index3, cBytes.length);
        int index4 = index3 + cBytes.length;
        buf[index4] = this.flag;
        int index5 = index4 + 1;
        buf[index5] = this.overallSwitch;
        int index6 = index5 + 1;
        for (int i = 0; i < this.delay.length; i++) {
            byte[] slotBytes = ByteUtils.intToBytes(this.delay[i]);
            System.arraycopy(slotBytes, 0, buf, index6, slotBytes.length);
            index6 += slotBytes.length;
        }
        System.arraycopy(this.switches, 0, buf, index6, this.switches.length);
        // Bytes 73..75 of the 76-byte buffer stay zero.
        buf[index6 + this.switches.length] = this.tail;
        return buf;
    }

    /**
     * A stored cell of 0xFF also comes back as -1, so the return value alone does not tell it
     * apart from a bad index.
     */
    public byte getCell(int chan, int idx) {
        if (chan < 0 || chan >= 5 || idx < 0 || idx >= 8) {
            return (byte) -1;
        }
        return this.switches[(chan * 8) + idx];
    }

    public int getId() {
        return this.deviceId;
    }

    public void setTail(byte t) {
        this.tail = t;
    }

    /**
     * setWidth writes timeEnd, setDepth writes timeToggle, and setHeight and getHeight use
     * timeWeb.
     */
    public void setWidth(int idx) {
        this.timeEnd = idx;
    }

    public int getHeight() {
        return this.timeWeb;
    }

    public void setDepth(int idx) {
        this.timeToggle = idx;
    }

    public byte getMode() {
        return this.flag;
    }

    public void setHeight(int idx) {
        this.timeWeb = idx;
    }

    /**
     * A stored delay of -1 returns the same value as an out-of-range index.
     */
    public int getSlot(int idx) {
        if (idx < 0 || idx >= this.delay.length) {
            return -1;
        }
        return this.delay[idx];
    }
}
