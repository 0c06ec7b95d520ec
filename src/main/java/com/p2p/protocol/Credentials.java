/*
 * Splits a 16-byte credential block into an 8-byte user id and an 8-byte device type, and exposes
 * the type as a string.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class Credentials {
    private byte[] userId = new byte[8];
    private byte[] devType = new byte[8];

    public Credentials(byte[] data) {
        Arrays.fill(this.userId, (byte) 0);
        Arrays.fill(this.devType, (byte) 0);
        // Shorter input leaves both fields all zero; a null array throws NullPointerException
        // here.
        if (data.length >= 16) {
            System.arraycopy(data, 0, this.userId, 0, this.userId.length);
            System.arraycopy(data, this.userId.length + 0, this.devType, 0, this.devType.length);
        }
    }

    public String getDevType() {
        return ByteUtils.readCString(this.devType, 0, this.devType.length);
    }
}
