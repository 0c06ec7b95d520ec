package com.p2p.pppp_api;

public class Ex_SWifiAp {
	public byte[] ssid = new byte[32];
	public byte mode;
	public byte enctype;
	public byte signal;
	public byte status;

	public Ex_SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
		System.arraycopy(ssid, 0, this.ssid, 0, Math.min(ssid.length, this.ssid.length));
		this.mode = mode;
		this.enctype = enctype;
		this.signal = signal;
		this.status = status;
	}

	public static int getTotalSize() {
		return 36;
	}
}
