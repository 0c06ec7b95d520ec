/*
 * Holds login fields as fixed-size zero-filled byte arrays and serializes them into a 140-byte
 * record; the setters copy string bytes in, and toBytes lays out name, description, pin and the
 * two mode bytes in that order.
 */
package com.p2p.protocol;

import java.util.Arrays;

public class LoginRequest {
    public byte[] name = new byte[32];
    public byte[] desc = new byte[64];
    public byte[] pin = new byte[32];
    public byte mode3 = 0;
    public byte mode4 = 0;

    private void clear() {
        Arrays.fill(this.name, (byte) 0);
        Arrays.fill(this.desc, (byte) 0);
        Arrays.fill(this.pin, (byte) 0);
    }

    public LoginRequest() {
        clear();
    }

    /**
     * Copies the platform-default encoded bytes and keeps at most 32 of them; a shorter name
     * overwrites only its own length, so bytes from an earlier longer name remain, and null is
     * ignored.
     */
    public void setName(String name) {
        if (name == null) {
            return;
        }
        byte[] bytes = name.getBytes();
        int srcLen = bytes.length;
        System.arraycopy(bytes, 0, this.name, 0, srcLen > this.name.length ? this.name.length : srcLen);
    }

    /**
     * The layout is name at 0, desc at 32, pin at 96, mode3 at 128 and mode4 at 129, with bytes
     * 130 to 139 left zero.
     */
    public byte[] toBytes() {
        byte[] buf = new byte[140];
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(this.name, 0, buf, 0, this.name.length);
        int index = this.name.length + 0;
        System.arraycopy(this.desc, 0, buf, index, this.desc.length);
        int index2 = index + this.desc.length;
        System.arraycopy(this.pin, 0, buf, index2, this.pin.length);
        int index3 = index2 + this.pin.length;
        buf[index3] = this.mode3;
        buf[index3 + 1] = this.mode4;
        return buf;
    }

    public void setDescription(String d) {
        if (d == null) {
            return;
        }
        byte[] bytes = d.getBytes();
        int srcLen = bytes.length;
        System.arraycopy(bytes, 0, this.desc, 0, srcLen > this.desc.length ? this.desc.length : srcLen);
    }

    public void setPassword(String pwd) {
        if (pwd == null) {
            return;
        }
        byte[] bytes = pwd.getBytes();
        int srcLen = bytes.length;
        System.arraycopy(bytes, 0, this.pin, 0, srcLen > this.pin.length ? this.pin.length : srcLen);
    }
}
