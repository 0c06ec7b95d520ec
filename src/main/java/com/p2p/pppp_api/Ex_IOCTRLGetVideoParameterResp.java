/*
 * Decodes a video-parameter reply in which each setting is one unsigned byte at offsets 0 to 5.
 * setData stores them, and each getter checks its own field against a range and writes 0 back when
 * the stored value falls outside it.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLGetVideoParameterResp {
	public static final int LEN_HEAD = 8;
	
    short cam_index = 0;            		//1
    short bit_field = 0;                 	//1
    short quality = 0;                   	//1
    short orientation = 0;          		//1
    short environment = 0;         			//1  
    short installDirect = 0;
	
    private void reset() {
		this.cam_index = 0;
		this.bit_field = 0;
		this.quality = 0;
		this.orientation = 0;
		this.environment = 0;
		this.installDirect = 0;
	}
    
	public int getEnvironment() {
		// Ranges are environment 0–2, install direction 0 or 1, orientation 0–3 and quality 0–5;
		// for example, a stored 7 reads back here as 0.
		if (this.environment < 0 || 2 < this.environment) {
			this.environment = 0;
		}
		
		return this.environment;
	}
	
	public int getInstallDirect() {
		if (this.installDirect != 0 && this.installDirect != 1) {
			this.installDirect = 0;
		}
		
		return this.installDirect;
	}

	public int getOrientation() {
		if (this.orientation < 0 || 3 < this.orientation) {
			this.orientation = 0;
		}
		
		return this.orientation;
	}

	public int getQuality() {
		if (this.quality < 0 || 5 < this.quality) {
			this.quality = 0;
		}
		
		return this.quality;
	}
	
	public void setData(byte[] pData, int offset) {
		if (pData == null || pData.length < LEN_HEAD) {
			reset();
			return;
		}
		
		// Masking keeps each byte unsigned, so 0xFF becomes 255, which the getters then replace
		// with 0.
		this.cam_index = (short) (pData[offset+0] & 0x00FF);
		this.bit_field = (short) (pData[offset+1] & 0x00FF);
		this.quality = (short) (pData[offset+2] & 0x00FF);
		this.orientation = (short) (pData[offset+3] & 0x00FF);
		this.environment = (short) (pData[offset+4] & 0x00FF);
		this.installDirect = (short) (pData[offset+5] & 0x00FF);
	}
}
