package com.p2p.pppp_api;

public class AVStreamIOHead {
	public static final int LEN_HEAD = 4;

	int nStreamIOType = 0;
	int nDataSize = 0;

	private void reset() {
		this.nStreamIOType = 0;
		this.nDataSize = 0;
	}

	public int getDataSize() {
		return nDataSize;
	}

	public int getStreamIOType() {
		return nStreamIOType;
	}

	public void setData(byte[] head) {
		if (head == null || head.length < LEN_HEAD) {
			reset();
			return;
		}

		this.nDataSize = (int) ((head[2] & 0x000000FF) << 16
				| (head[1] & 0x000000FF) << 8
				| (head[0] & 0x000000FF));
		this.nStreamIOType = head[3] & 0x000000FF;
	}
}
