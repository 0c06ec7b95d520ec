package com.p2p.pppp_api;

import net.cytania.smarthome.ByteUtils;

public class AVFrameHead {
	public static final int LEN_HEAD = 16;

	int nCodecID = 0;
	byte flag = 0;
	byte camIndex = 0;
	byte XorKey = 0;
	byte onlineNum = 0;
	int nDataSize = 0;
	long timeStamp = 0;

	private void reset() {
		this.nCodecID = 0;
		this.flag = 0;
		this.camIndex = 0;
		this.XorKey = 0;
		this.onlineNum = 0;
		this.nDataSize = 0;
		this.timeStamp = 0;
	}

	public int getCodecID() {
		return nCodecID;
	}

	public byte getFlag() {
		return flag;
	}

	public byte getXorKey() {
		return XorKey;
	}

	public int getOnlineNum() {
		return onlineNum;
	}

	public int getDataSize() {
		return nDataSize;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setData(byte[] head, int offset) {
		if (head == null || head.length < offset + LEN_HEAD) {
			reset();
			return;
		}

		this.nCodecID = ByteUtils.readShortAt(head, offset) & 0xFFFF;
		this.flag = head[offset + 2];
		this.camIndex = head[offset + 3];
		this.XorKey = head[offset + 4];
		this.onlineNum = head[offset + 5];
		this.nDataSize = ByteUtils.readIntAt(head, offset + 8);
		this.timeStamp = ByteUtils.readIntAt(head, offset + 12) & 0xFFFFFFFFL;
	}
}
