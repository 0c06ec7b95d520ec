package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class Status {
    private int code = 0;
    private byte state = 0;

    public Status(byte[] data) {
        if (data.length >= 8) {
            byte[] buf = new byte[4];
            System.arraycopy(data, 0, buf, 0, buf.length);
            int index = buf.length + 0;
            this.code = ByteUtils.bytesToInt(buf);
            this.state = data[index];
            return;
        }
    }

    public int getCode() {
        return this.code;
    }

    public int getFlags() {
        return this.state & 255;
    }
}
