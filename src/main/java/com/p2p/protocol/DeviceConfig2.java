/*
 * Holds one device record and converts it to and from an 84-byte message: the byte-array
 * constructor reads fields at a running offset, and toBytes writes the same fields in the same
 * order into a new zeroed array, so the two layouts must change together. Two blocks have
 * alternative contents of equal size, chosen by bit 1 of flags and by kind being 1 or 23. The
 * setters fill fields from parsed strings before toBytes is called, and getResult reads a parsed
 * answer.
 */
package com.p2p.protocol;

import java.io.Serializable;
import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class DeviceConfig2 implements Serializable {

	private int  dev;
	private byte[] cName = new byte[32];
	private int alarmId;
	private byte cBA;
	private byte cB9;
	private short cB6;
	private byte modeFlag;
	private byte cB4;
	private byte units;
	private byte kind;
	private short brand;
	private short cAE;
	private short cB0;
	private byte cB12;
	private byte cB13;
	private byte[] typeCode = new byte[3];
	private byte[] address = new byte[3];
	private byte  codeValue;
	private byte  typeDigit;
	private byte[] cB17 = new byte[10];
	private byte cB1;
	private byte thirdDigit;
	/**
	 * startSeconds through cB23 form the 12-byte schedule block, present only when kind is neither
	 * 1 nor 23.
	 */
	private int  startSeconds;
	private int  endSeconds;
	private byte weekdays;
	private byte cAB;
	private byte flags;
	private byte cB23;
	private short cB101A;
	private byte mainType;
	private byte cB100B;
	private int  codeId;
	private int  cB25;
	private int  result;

	public DeviceConfig2() {
		reset();
	}

	/**
	 * Parses one record starting at start, and a null buffer leaves every field zero. No length
	 * check is made, so recv must hold 84 bytes from start or a direct read goes out of bounds.
	 */
	public DeviceConfig2(byte[] recv, int start) {
		reset();
		if(recv == null) return;
		int offset = start;
		dev = ByteUtils.readIntAt(recv, offset);
		offset += 4;
		System.arraycopy(recv, offset, cName, 0, cName.length);
		offset += cName.length;
		alarmId = ByteUtils.readIntAt(recv, offset);
		offset += 4;
		cBA = recv[offset];
		offset += 1;
		// cB9 and cB6 are not read back
		offset += 3;
		// Bytes start+41 to start+43 are skipped, so offset is start+44 here.
		kind = recv[offset];
		offset += 1;
		modeFlag = recv[offset];
		offset += 1;
		cB4 = recv[offset];
		offset += 1;
		units = recv[offset];
		offset += 1;
		// bit 1 of the incoming flags, 18 bytes ahead, selects the layout of the next block
		if((recv[offset + 8 + 10] & 0xFF & 2) == 0){
			brand = ByteUtils.readShortAt(recv, offset);
			offset += 2;
			cAE = ByteUtils.readShortAt(recv, offset);
			offset += 2;
			cB0 = ByteUtils.readShortAt(recv, offset);
			offset += 2;
			cB12 = recv[offset];
			offset += 1;
			cB13 = recv[offset];
			offset += 1;
		}else{
			System.arraycopy(recv, offset, typeCode, 0, typeCode.length);
			offset += typeCode.length;
			System.arraycopy(recv, offset, address, 0, address.length);
			offset += address.length;
			codeValue = recv[offset];
			offset += 1;
			typeDigit = recv[offset];
			offset += 1;
		}
		// Kind is compared unsigned, and both branches take 12 bytes (4+4+1+1+1+1 against 10+1+1),
		// so the tail always begins at start+68.
		if ((kind & 0xFF) != 1 && (kind & 0xFF) != 23){
			startSeconds = ByteUtils.readIntAt(recv, offset);
			offset += 4;
			endSeconds = ByteUtils.readIntAt(recv, offset);
			offset += 4;
			weekdays = recv[offset];
			offset += 1;
			cAB = recv[offset];
			offset += 1;
			flags = recv[offset];
			offset += 1;
			cB23 = recv[offset];
			offset += 1;
		}else{
			System.arraycopy(recv, offset, cB17, 0, cB17.length);
			offset += cB17.length;
			cB1 = recv[offset];
			offset += 1;
			thirdDigit = recv[offset];
			offset += 1;
		}
		// The 16-byte tail fills start+68 to start+83, with the last int ending at the 84th byte.
		cB101A = ByteUtils.readShortAt(recv, offset);
		offset += 2;
		mainType = recv[offset];
		offset += 1;
		cB100B = recv[offset];
		offset += 1;
		codeId = ByteUtils.readIntAt(recv, offset);
		offset += 4;
		cB25 = ByteUtils.readIntAt(recv, offset);
		offset += 4;
		result = ByteUtils.readIntAt(recv, offset);
		offset += 4;
	}

	private void reset(){
		Arrays.fill(cName, (byte)0);
		Arrays.fill(typeCode, (byte)0);
		Arrays.fill(address, (byte)0);
		Arrays.fill(cB17, (byte)0);
	}

	/**
	 * Builds the 84-byte message: a 48-byte fixed header, an 8-byte block, a 12-byte block and a
	 * 16-byte tail.
	 */
	public byte[] toBytes(){
		int index = 0;
		byte[] bytes = new byte[84];
		Arrays.fill(bytes, (byte)0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(dev);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		System.arraycopy(cName, 0, bytes, index, cName.length);
		index += cName.length;
		tempBytes = ByteUtils.intToBytes(alarmId);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		bytes[index] = cBA;
		index += 1;
		// cB9 and cB6 fill bytes 41 to 43 here, even though the parsing constructor skips them.
		bytes[index] = cB9;
		index += 1;
		tempBytes = ByteUtils.shortToBytes(cB6);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		bytes[index] = kind;
		index += 1;
		bytes[index] = modeFlag;
		index += 1;
		bytes[index] = cB4;
		index += 1;
		bytes[index] = units;
		index += 1;
		// The block is chosen by the flags field as set through setFlags, so that call must come
		// before toBytes when the type code variant is wanted.
		if((flags & 0xFF & 2) == 0){
			tempBytes = ByteUtils.shortToBytes(brand);
			System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
			index += tempBytes.length;
			tempBytes = ByteUtils.shortToBytes(cAE);
			System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
			index += tempBytes.length;
			tempBytes = ByteUtils.shortToBytes(cB0);
			System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
			index += tempBytes.length;
			bytes[index] = cB12;
			index += 1;
			bytes[index] = cB13;
			index += 1;
		}else{
			System.arraycopy(typeCode, 0, bytes, index, typeCode.length);
			index += typeCode.length;
			System.arraycopy(address, 0, bytes, index, address.length);
			index += address.length;
			bytes[index] = codeValue;
			index += 1;
			bytes[index] = typeDigit;
			index += 1;
		}
		if ((kind & 0xFF) != 1 && (kind & 0xFF) != 23){
			tempBytes = ByteUtils.intToBytes(startSeconds);
			System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
			index += tempBytes.length;
			tempBytes = ByteUtils.intToBytes(endSeconds);
			System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
			index += tempBytes.length;
			bytes[index] = weekdays;
			index += 1;
			bytes[index] = cAB;
			index += 1;
			bytes[index] = flags;
			index += 1;
			bytes[index] = cB23;
			index += 1;
		}else{
			System.arraycopy(cB17, 0, bytes, index, cB17.length);
			index += cB17.length;
			bytes[index] = cB1;
			index += 1;
			bytes[index] = thirdDigit;
			index += 1;
		}
		tempBytes = ByteUtils.shortToBytes(cB101A);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		bytes[index] = mainType;
		index += 1;
		bytes[index] = cB100B;
		index += 1;
		tempBytes = ByteUtils.intToBytes(codeId);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		tempBytes = ByteUtils.intToBytes(cB25);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		// result fills bytes 80 to 83, the end of the array, so index is not advanced.
		tempBytes = ByteUtils.intToBytes(result);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		return bytes;
	}

	/**
	 * Clears the name first, so null gives an empty name. The name is encoded with the platform
	 * default charset and cut at 32 bytes, leaving no zero terminator when it is 32 bytes or
	 * longer.
	 */
	public void setDeviceName(String cName) {
		Arrays.fill(this.cName, (byte)0);
		if(cName == null) return;
		byte[] bytes = cName.getBytes();
		int size = bytes.length > this.cName.length ? this.cName.length : bytes.length;
		System.arraycopy(bytes, 0, this.cName, 0, size);
	}

	/** The device's type code: characters 7-10 of the scanned code. */
	public void setTypeCode(byte[] typeCode) {
		// Copies at most 3 bytes without clearing first, so a shorter array leaves the earlier
		// trailing bytes in place; null changes nothing.
		if(typeCode == null) return;
		int size = this.typeCode.length > typeCode.length ? typeCode.length : this.typeCode.length;
		System.arraycopy(typeCode, 0, this.typeCode, 0, size);
	}

	/** The device's address: characters 20-28 of the scanned code, decimal; its low three bytes are kept. */
	public void setAddress(String address) {
		if(address == null) return;
		byte[] bytes = ByteUtils.intToBytes(Integer.parseInt(address));
		System.arraycopy(bytes, 0, this.address, 0, this.address.length);
	}

	/** Characters 18-20 of the scanned code, decimal. */
	public void setCodeValue(String codeValue) {
		if(codeValue == null) return;
		// The cast keeps the low 8 bits, so "300" is stored as 44, and non-digits throw
		// NumberFormatException.
		this.codeValue = (byte)Integer.parseInt(codeValue);
	}

	/** Character 1 of the scanned code. */
	public void setTypeDigit(String typeDigit) {
		if(typeDigit == null) return;
		this.typeDigit = (byte)Integer.parseInt(typeDigit);
	}

	/** Character 2 of the scanned code. */
	public void setThirdDigit(String thirdDigit) {
		// A null or non-numeric string makes parseInt throw NumberFormatException.
		this.thirdDigit = (byte)Integer.parseInt(thirdDigit);
	}

	/** Characters 10-18 of the scanned code, hexadecimal. */
	public void setCodeId(String codeId) {
		if(codeId == null) return;
		// parseInt rejects hex values above 7FFFFFFF, so "80000000" throws NumberFormatException
		// instead of wrapping to a negative id.
		this.codeId = Integer.parseInt(codeId, 16);
	}

	/** Bit 1 (value 2) sends the type code, the address and the code's digits in place of the three shorts. */
	public void setFlags(byte flags) {
		this.flags = flags;
	}

	/** In the gateway's answer: 0 added, -1 failed, -2 the device is there already. */
	public int getResult() {
		return this.result;
	}

	/**
	 * cB9 is only sent: toBytes writes it at byte 41, and parsing skips it.
	 */
	public void setMode2(byte cB9){
		this.cB9 = cB9;
	}

	/** A voice remote's group mask, written into the second byte of the alarm id (byte 37 of the message). */
	public void setMode(byte mode) {
		// The mask keeps every bit of alarmId except bits 8 to 15, so alarmId 0x12345678 with mode
		// 5 becomes 0x12340578.
		this.alarmId = (this.alarmId & 0xFFFF00FF) | ((mode & 0xFF) << 8);
	}
}
