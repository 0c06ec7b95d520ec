/*
 * Builds a 32-byte request: the id via shortToBytes, a flag byte that is 1 only for operation 1,
 * then up to 24 parameter bytes; negative ids give null.
 */
package com.p2p.protocol;

import java.util.Arrays;
import net.cytania.smarthome.ByteUtils;

public class RequestBuilder {
    public static byte[] buildRequest(int id, int operation, String param) {
        if (id < 0) {
            return null;
        }
        byte[] buf = new byte[32];
        Arrays.fill(buf, (byte) 0);
        // The cast keeps the low 16 bits, so id 70000 is written as 4464.
        byte[] header = ByteUtils.shortToBytes((short) id);
        System.arraycopy(header, 0, buf, 0, header.length);
        int index = header.length + 0;
        if (operation == 1) {
            buf[index] = 1;
        } else {
            buf[index] = 0;
        }
        index++;
        if (param != null) {
            byte[] body = param.getBytes();
            System.arraycopy(body, 0, buf, index, body.length <= 24 ? body.length : 24);
        }
        return buf;
    }
}
