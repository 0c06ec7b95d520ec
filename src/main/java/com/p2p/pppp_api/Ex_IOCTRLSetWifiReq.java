/*
 * Packs the SSID at 0, the mode at 32, the channel at 33 and the key at 36 into 72 zeroed bytes,
 * copying at most 31 bytes of SSID or key.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLSetWifiReq {
	public static final int LEN_HEAD = 72;
	
	public static byte[] toBytes(byte[] ssid, byte mode, byte channel, byte[] psk) {
		byte[] bytes = new byte[Ex_IOCTRLSetWifiReq.LEN_HEAD];
		System.arraycopy(ssid, 0, bytes, 0, (ssid.length > 31) ? 31 : ssid.length);
		bytes[32] = mode;
		bytes[33] = channel;
		System.arraycopy(psk, 0, bytes, 36, (psk.length > 31) ? 31 : psk.length);

		return bytes;
	}


}
