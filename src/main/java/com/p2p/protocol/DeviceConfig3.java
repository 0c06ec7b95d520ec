/*
 * Holds a 96-byte device configuration record and converts it to and from its wire form. The
 * byte-array constructor fills the fields from a buffer at a given offset, and toBytes lays them
 * back out into a fresh zero-filled 96-byte array; the setters and getters change single fields
 * between those two steps. The middle of the record has alternative layouts chosen by the type
 * byte and the mark byte, and when parsing also by a bit of the channel byte. Fixed-size byte
 * fields are zero-padded, and the string setters truncate to fit.
 */
package com.p2p.protocol;

import java.io.Serializable;

import net.cytania.smarthome.ByteUtils;

/**
 * 设备配置3 结构，总结构长度为96字节
 */
public class DeviceConfig3 implements Serializable {

	/**
	 * Bytes 0-3 of the record; deviceName follows at bytes 4-35.
	 */
	private int sessionId = 0;
	
	private byte[] deviceName = new byte[32]; 		// 设备名字
	private int address = 0;
	
	private int port = 0;

	/**
	 * Byte 44; the type value decides which fields occupy bytes 56-67 and 68-69 in both the
	 * constructor and toBytes.
	 */
	private byte type = 0;
	
	private byte subtype = 0;
	
	private byte mode = 0;
	
	private byte status = 0;
	
	/**
	 * With level and flag, these fill bytes 48-55 when the parser sees bit 0x2 clear in the
	 * channel byte.
	 */
	private short timeout = 0;
	private short interval = 0;
	private short retries = 0;
	
	private byte level = 0;
	private byte flag = 0;
	
	/**
	 * With count and index, these fill bytes 48-55 in place of timeout, interval, retries, level
	 * and flag.
	 */
	private byte[] mac = new byte[3];
	private byte[] token = new byte[3];
	private byte count = 0;
	private byte index = 0;
	
	/**
	 * Bytes 56-65, used only when type is 1 or 23.
	 */
	private byte[] payload = new byte[10];
	
	/**
	 * Byte 66 in every layout, with code always at byte 67.
	 */
	private byte channel = 0;
	private byte code = 0;
	
	private int offset = 0;
	private int size = 0;
	
	private byte kind = 0;
	private byte extra = 0;
			
	/**
	 * Bytes 56-59 and 60-63, used only when type is 19 and mark is 0.
	 */
	private byte[] localIp = new byte[4];
	private byte[] remoteIp = new byte[4];

	/**
	 * Bytes 64-65 in the type-19, mark-0 layout; toBytes writes this value, while the constructor
	 * steps over those two bytes.
	 */
	private short delayTime = 0;
	private short window = 0;
	
	/**
	 * Bytes 68-69 for types 8, 27, 12 and 30; extension takes the same slot for type 19 with mark
	 * 0.
	 */
	private byte[] reserved = new byte[2];
	
	private byte[] extension = new byte[2];
	/**
	 * Byte 70; a zero mark combined with type 19 selects the address layout.
	 */
	private byte mark = 0;
	private byte sequence = 0;
	
	private int timestamp = 0;
	
	/**
	 * Bytes 76-81, zero-padded; serial follows at 82-87.
	 */
	private byte[] devicePassword = new byte[6];
	private byte[] serial = new byte[6];
	
	/**
	 * Bytes 88-91; result fills the last four bytes, 92-95.
	 */
	private int uid = 0;
	private int result = 0;
	

	public DeviceConfig3()
	{		
		reset();
	}
 
	/**
	 * Reads 96 bytes starting at paramInt, so the buffer must hold them all or the array reads
	 * throw; a null buffer leaves every field zero.
	 */
	public DeviceConfig3(byte[] paramArrayOfByte, int paramInt) {
		reset();
		if (paramArrayOfByte == null) {
			return;
		}
		this.sessionId = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
		paramInt += 4;

		System.arraycopy(paramArrayOfByte, paramInt, this.deviceName, 0,
				this.deviceName.length);
		paramInt += this.deviceName.length;

		this.address = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
		paramInt += 4;
		this.port = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
		paramInt += 4;
		this.type = paramArrayOfByte[paramInt];
		paramInt++;
		this.subtype = paramArrayOfByte[paramInt];
		paramInt++;
		this.mode = paramArrayOfByte[paramInt];
		paramInt++;
		this.status = paramArrayOfByte[paramInt];
		paramInt++;
		// 后续字段的布局由类型以及后面位置上的标记字节决定
		int i = this.type & 0xFF;
		// The layout is not known yet, so the code peeks ahead: paramInt is start+48 here, so j is
		// the byte at start+66 and k the byte at start+70, the places where every layout puts
		// channel and mark. For example, a channel byte of 0x02 makes bytes 48-55 parse as mac,
		// token, count and index.
		int j = paramArrayOfByte[(paramInt + 8 + 10)] & 0xFF;
		int k = paramArrayOfByte[(paramInt + 8 + 12 + 2)] & 0xFF;
		if ((j & 0x2) == 0) {
			this.timeout = ByteUtils.readShortAt(paramArrayOfByte, paramInt);
			paramInt += 2;

			this.interval = ByteUtils.readShortAt(paramArrayOfByte, paramInt);
			paramInt += 2;
			this.retries = ByteUtils.readShortAt(paramArrayOfByte, paramInt);
			paramInt += 2;
			this.level = paramArrayOfByte[paramInt];
			paramInt++;
			this.flag = paramArrayOfByte[paramInt];
			paramInt++;
		} else {
			System.arraycopy(paramArrayOfByte, paramInt, this.mac, 0,
					this.mac.length);
			paramInt += this.mac.length;
			System.arraycopy(paramArrayOfByte, paramInt, this.token, 0,
					this.token.length);
			paramInt += this.token.length;
			this.count = paramArrayOfByte[paramInt];
			paramInt++;
			this.index = paramArrayOfByte[paramInt];
			paramInt++;
		}
		// Type 19 with a zero mark reads two IPs (56-63), steps over 64-65 and reads channel at
		// 66; type 19 with a nonzero mark falls through to the last branch.
		if ((i == 19) && (k == 0)) {
			System.arraycopy(paramArrayOfByte, paramInt, this.localIp, 0,
					this.localIp.length);
			paramInt += this.localIp.length;
			System.arraycopy(paramArrayOfByte, paramInt, this.remoteIp, 0,
					this.remoteIp.length);
			paramInt += this.remoteIp.length;
			paramInt += 2;
			this.channel = paramArrayOfByte[paramInt];
			paramInt++;
		} else if ((i == 1) || (i == 23)) {
			System.arraycopy(paramArrayOfByte, paramInt, this.payload, 0,
					this.payload.length);
			paramInt += this.payload.length;
			this.channel = paramArrayOfByte[paramInt];
			paramInt++;
		} else {
			this.offset = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
			paramInt += 4;
			this.size = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
			paramInt += 4;
			this.kind = paramArrayOfByte[paramInt];
			paramInt++;
			this.extra = paramArrayOfByte[paramInt];
			paramInt++;
			this.channel = paramArrayOfByte[paramInt];
			paramInt++;
		}
		this.code = paramArrayOfByte[paramInt];
		paramInt++;
		// The same test order decides bytes 68-69 here and in toBytes: raw reserved bytes, raw
		// extension bytes, or a short window.
		if ((i == 8) || (i == 27) || (i == 12) || (i == 30)) {
			System.arraycopy(paramArrayOfByte, paramInt, this.reserved, 0,
					this.reserved.length);
			paramInt += this.reserved.length;
		} else if ((i == 19) && (k == 0)) {
			System.arraycopy(paramArrayOfByte, paramInt, this.extension, 0,
					this.extension.length);
			paramInt += this.extension.length;
		} else {
			this.window = ByteUtils.readShortAt(paramArrayOfByte, paramInt);
			paramInt += 2;
		}
		// From the mark onward the layout is fixed: mark 70, sequence 71, timestamp 72-75,
		// password 76-81, serial 82-87, uid 88-91 and result 92-95.
		this.mark = paramArrayOfByte[paramInt];
		paramInt++;
		this.sequence = paramArrayOfByte[paramInt];
		paramInt++;
		this.timestamp = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
		paramInt += 4;

		System.arraycopy(paramArrayOfByte, paramInt, this.devicePassword, 0,
				this.devicePassword.length);
		paramInt += this.devicePassword.length;
		System.arraycopy(paramArrayOfByte, paramInt, this.serial, 0,
				this.serial.length);
		paramInt += this.serial.length;
		this.uid = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
		paramInt += 4;
		this.result = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
	}

	/**
	 * Zeroes all ten array fields; the scalar fields keep their zero initializers.
	 */
	private void reset() {
		java.util.Arrays.fill(this.deviceName, (byte) 0);

		java.util.Arrays.fill(this.mac, (byte) 0);
		java.util.Arrays.fill(this.token, (byte) 0);

		java.util.Arrays.fill(this.payload, (byte) 0);

		java.util.Arrays.fill(this.localIp, (byte) 0);
		java.util.Arrays.fill(this.remoteIp, (byte) 0);

		java.util.Arrays.fill(this.reserved, (byte) 0);
		java.util.Arrays.fill(this.extension, (byte) 0);

		java.util.Arrays.fill(this.devicePassword, (byte) 0);
		java.util.Arrays.fill(this.serial, (byte) 0);
	}

	public void setType(byte paramByte) {
		this.type = paramByte;
	}

	public void setAddress(int paramInt) {
		this.address = paramInt;
	}

	/**
	 * The field is cleared before copying, so shorter names stay zero-padded and null leaves the
	 * field empty. Bytes come from String.getBytes() in the platform default charset, cut at 32: a
	 * 40-byte name keeps its first 32 bytes, with no zero after them.
	 */
	public void setDeviceName(String paramString) {
		java.util.Arrays.fill(this.deviceName, (byte) 0);
		if (paramString == null) {
			return;
		}
		byte[] arrayOfByte = paramString.getBytes();

		int i = arrayOfByte.length;
		if (i > this.deviceName.length) {
			i = this.deviceName.length;
		}
		System.arraycopy(arrayOfByte, 0, this.deviceName, 0, i);
	}

	/**
	 * The field is not cleared first and at most 3 bytes are copied, so a 1-byte array replaces
	 * only token[0] and leaves the other two bytes as they were; null changes nothing.
	 */
	public void setToken(byte[] paramArrayOfByte)
	{
	    if (paramArrayOfByte == null) {
	      return;
	    }
	    int i = this.token.length;
	    if (i > paramArrayOfByte.length) {
	      i = paramArrayOfByte.length;
	    }
	    System.arraycopy(paramArrayOfByte, 0, this.token, 0, i);
	}

	/**
	 * Mirrors the constructor's offsets and writes into a zero-filled 96-byte array, so any slot
	 * no branch writes stays zero.
	 */
	public byte[] toBytes()
	{
		byte[] arrayOfByte = new byte[96];
		java.util.Arrays.fill(arrayOfByte, (byte) 0);

		int i = 0;
		byte[] arrayOfByte1 = ByteUtils.intToBytes(this.sessionId);
		System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
		i += arrayOfByte1.length;

		System.arraycopy(this.deviceName, 0, arrayOfByte, i,
				this.deviceName.length);
		i += this.deviceName.length;

		byte[] arrayOfByte2 = ByteUtils.intToBytes(this.address);
		System.arraycopy(arrayOfByte2, 0, arrayOfByte, i, arrayOfByte2.length);
		i += arrayOfByte2.length;
		byte[] arrayOfByte3 = ByteUtils.intToBytes(this.port);
		System.arraycopy(arrayOfByte3, 0, arrayOfByte, i, arrayOfByte3.length);
		i += arrayOfByte3.length;
		arrayOfByte[(i++)] = this.type;
		arrayOfByte[(i++)] = this.subtype;
		arrayOfByte[(i++)] = this.mode;
		arrayOfByte[(i++)] = this.status;
		// Layouts are chosen from the type and mark fields; the channel value m is only copied
		// into byte 66. Bytes 48-55 are written from mac, token, count and index whatever value
		// channel holds.
		int j = this.type & 0xFF;
		int k = this.mark & 0xFF;
		int m = this.channel;
		System.arraycopy(this.mac, 0, arrayOfByte, i, this.mac.length);
		i += this.mac.length;
		System.arraycopy(this.token, 0, arrayOfByte, i, this.token.length);
		i += this.token.length;
		arrayOfByte[(i++)] = this.count;
		arrayOfByte[(i++)] = this.index;
		// Each branch here writes 12 bytes, channel and code included: for type 19 with mark 0
		// that is 4+4, then 2 for delayTime, then 1+1. So i is 68 after any branch.
		if ((j == 19) && (k == 0)) {
			System.arraycopy(this.localIp, 0, arrayOfByte, i,
					this.localIp.length);
			i += this.localIp.length;
			System.arraycopy(this.remoteIp, 0, arrayOfByte, i,
					this.remoteIp.length);
			i += this.remoteIp.length;
			byte[] arrayOfByte5 = ByteUtils.shortToBytes(this.delayTime);
			System.arraycopy(arrayOfByte5, 0, arrayOfByte, i,
					arrayOfByte5.length);
			i += arrayOfByte5.length;
			arrayOfByte[(i++)] = ((byte) m);
			arrayOfByte[(i++)] = this.code;
		} else if ((j == 1) || (j == 23)) {
			System.arraycopy(this.payload, 0, arrayOfByte, i,
					this.payload.length);
			i += this.payload.length;
			arrayOfByte[(i++)] = ((byte) m);
			arrayOfByte[(i++)] = this.code;
		} else {
			byte[] arrayOfByte6 = ByteUtils.intToBytes(this.offset);
			System.arraycopy(arrayOfByte6, 0, arrayOfByte, i,
					arrayOfByte6.length);
			i += arrayOfByte6.length;
			byte[] arrayOfByte7 = ByteUtils.intToBytes(this.size);
			System.arraycopy(arrayOfByte7, 0, arrayOfByte, i,
					arrayOfByte7.length);
			i += arrayOfByte7.length;
			arrayOfByte[(i++)] = this.kind;
			arrayOfByte[(i++)] = this.extra;
			arrayOfByte[(i++)] = ((byte) m);
			arrayOfByte[(i++)] = this.code;
		}
		if ((j == 8) || (j == 27) || (j == 12) || (j == 30)) {
			System.arraycopy(this.reserved, 0, arrayOfByte, i,
					this.reserved.length);
			i += this.reserved.length;
		} else if ((j == 19) && (k == 0)) {
			System.arraycopy(this.extension, 0, arrayOfByte, i,
					this.extension.length);
			i += this.extension.length;
		} else {
			byte[] arrayOfByte8 = ByteUtils.shortToBytes(this.window);
			System.arraycopy(arrayOfByte8, 0, arrayOfByte, i,
					arrayOfByte8.length);
			i += arrayOfByte8.length;
		}
		arrayOfByte[(i++)] = this.mark;
		arrayOfByte[(i++)] = this.sequence;
		byte[] arrayOfByte9 = ByteUtils.intToBytes(this.timestamp);
		System.arraycopy(arrayOfByte9, 0, arrayOfByte, i, arrayOfByte9.length);
		i += arrayOfByte9.length;

		System.arraycopy(this.devicePassword, 0, arrayOfByte, i, this.devicePassword.length);
		i += this.devicePassword.length;
		System.arraycopy(this.serial, 0, arrayOfByte, i, this.serial.length);
		i += this.serial.length;
		byte[] arrayOfByte10 = ByteUtils.intToBytes(this.uid);
		System.arraycopy(arrayOfByte10, 0, arrayOfByte, i, arrayOfByte10.length);
		i += arrayOfByte10.length;
		byte[] arrayOfByte11 = ByteUtils.intToBytes(this.result);
		System.arraycopy(arrayOfByte11, 0, arrayOfByte, i,
				arrayOfByte11.length);
		i += arrayOfByte11.length;
		return arrayOfByte;
	}

	public String getDevicePassword() {
		return ByteUtils.readCString(this.devicePassword, 0, this.devicePassword.length);
	}

	/**
	 * Uses the same clear-then-truncate rule as setDeviceName with a 6-byte limit: "abcdefgh"
	 * stores "abcdef", and null leaves all six bytes zero.
	 */
	public void setDevicePassword(String paramString) {
		java.util.Arrays.fill(this.devicePassword, (byte) 0);
		if (paramString == null) {
			return;
		}
		byte[] arrayOfByte = paramString.getBytes();
		int i = arrayOfByte.length;
		if (i > this.devicePassword.length) {
			i = this.devicePassword.length;
		}
		System.arraycopy(arrayOfByte, 0, this.devicePassword, 0, i);
	}

	public void setSubtype(byte paramByte) {
		this.subtype = paramByte;
	}

	/**
	 * Returns the internal array itself, so a caller's writes to it show up in the next toBytes
	 * output.
	 */
	public byte[] getToken() {
		return this.token;
	}

	public void setMode(byte paramByte) {
		this.mode = paramByte;
	}

	public int getResult() {
		return this.result;
	}

	public void setMark(byte paramByte) {
		this.mark = paramByte;
	}
}
