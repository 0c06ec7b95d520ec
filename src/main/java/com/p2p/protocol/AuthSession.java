package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class AuthSession {
    private int tmpId = 0;
    private byte[] identifier = new byte[24];
    private byte type = 0;

    private void clear() {
        Arrays.fill(this.identifier, (byte) 0);
    }

    public AuthSession() {
        clear();
    }

    public int getKind() {
        return this.type & 255;
    }

    public AuthSession(byte[] data, int offset) {
        clear();
        if (data == null) {
            return;
        }
        this.tmpId = ByteUtils.readIntAt(data, offset);
        System.arraycopy(data, offset + 4, this.identifier, 0, this.identifier.length);
        this.type = data[offset + 4 + this.identifier.length];
    }

    public void setName(String id) {
        Arrays.fill(this.identifier, (byte) 0);
        if (id == null) {
            return;
        }
        byte[] bytes = id.getBytes();
        int srcLen = bytes.length;
        System.arraycopy(bytes, 0, this.identifier, 0, srcLen > this.identifier.length ? this.identifier.length : srcLen);
    }

    public void setId(int v) {
        this.tmpId = v;
    }

    public String getName() {
        return ByteUtils.readCString(this.identifier, 0, this.identifier.length);
    }

    public void setKind(int k) {
        this.type = (byte) k;
    }

    public int getId() {
        return this.tmpId;
    }
}
