/*
 * Holds a device description read from a buffer, plus a fixed 25-byte name that callers set and
 * read as a string. The byte-array constructor reads 16 bytes from the offset: four mac bytes,
 * four single-byte fields, serial, then four more single bytes. It does not read name or reserved,
 * so the name is filled only through setName.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 设备描述结构
 */
public class DeviceDescriptor {
	
	public byte[] macAddress = new byte[4];
	public byte kind = 0;
	public byte version = 0;
	public byte vendor = 0;
	public byte model = 0;
	public int serial = 0;
	public byte flags = 0;
	public byte region = 0;
	public byte language = 0;
	public byte timezone = 0;
	public byte[] name = new byte[25]; 			// 设备名字字符串
	public byte reserved = 0;
	
	public DeviceDescriptor()
	{		
		reset();
	}
    
	/**
	 * Offsets from paramInt are macAddress +0..+3, kind +4, version +5, vendor +6, model +7,
	 * serial +8..+11, flags +12, region +13, language +14 and timezone +15.
	 */
	public DeviceDescriptor(byte[] paramArrayOfByte, int paramInt)
	{
	    int i = paramArrayOfByte.length;
	    reset();
	    if (paramArrayOfByte == null) {
	      return;
	    }
	    System.arraycopy(paramArrayOfByte, paramInt, this.macAddress, 0, this.macAddress.length);
	    paramInt += this.macAddress.length;
	    this.kind = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.version = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.vendor = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.model = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.serial = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
	    paramInt += 4;
	    this.flags = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.region = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.language = paramArrayOfByte[paramInt];
	    paramInt++;
	    this.timezone = paramArrayOfByte[paramInt];
	}
	
	private void reset()
	{
		java.util.Arrays.fill(this.macAddress, (byte)0);
	}
    
	public String getName()
	{
		return ByteUtils.readCString(this.name, 0, this.name.length);
	}
  
	/**
	 * Clears the array first, so a longer earlier name leaves no tail, and null leaves it all
	 * zero. The string is encoded with the platform default charset and cut to 25 bytes, and
	 * getName reads it back within that same 25-byte bound.
	 */
	public void setName(String paramString)
	{
		java.util.Arrays.fill(this.name, (byte)0);
	    if (paramString == null) {
	      return;
	    }
	    byte[] arrayOfByte = paramString.getBytes();
	
	    int i = arrayOfByte.length;
	    if (i > this.name.length) {
	      i = this.name.length;
	    }
	    System.arraycopy(arrayOfByte, 0, this.name, 0, i);
	}
}
