/*
 * Decodes the first 11 bytes of a time record from a buffer at an offset: sessionTime at +0..+3,
 * delay at +4..+5, window at +6..+7, then kind, level and enabled at +8, +9 and +10. The padding
 * array is never filled from input and stays zero.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 时间信息2结构, 字段总长度为16字节
 */
public class TimeInfo2 {
	
	public int sessionTime = 0;
	public short delay = 0;
	public short window = 0;
	public byte kind = 0;
	public byte level = 0;
	public byte enabled = 0;
	public byte[] padding = new byte[5]; 

	public TimeInfo2()
	{
		reset();
	}
	
	private void reset()
	{
	    java.util.Arrays.fill(this.padding, (byte)0);
	}
   
	public TimeInfo2(byte[] paramArrayOfByte, int paramInt)
	{
	    // With a null buffer, the constructor returns right after reset, leaving every field zero.
	    reset();
	    if (paramArrayOfByte == null) {
	      return;
	    }
	    this.sessionTime = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
	    paramInt += 4;
	
	    this.delay = ByteUtils.readShortAt(paramArrayOfByte, paramInt);
	    paramInt += 2;
	    this.window = ByteUtils.readShortAt(paramArrayOfByte, paramInt);
	    paramInt += 2;
	    this.kind = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.level = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.enabled = paramArrayOfByte[paramInt];
	}

}
