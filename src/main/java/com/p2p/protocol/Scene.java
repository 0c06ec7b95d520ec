/*
 * Holds one scene entry and converts it to and from a 44-byte message: devId, then type, subType,
 * channel and flags, then sequence, a 28-byte name and index. The flags byte packs three option
 * bits and a two-bit mode, which setFlags and setMode change without disturbing each other.
 * isOnline is kept only in memory and is never written.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class Scene {

	private int devId = 0;
	private byte type = 0;
	private byte subType = 0;
	private byte channel = 0;
	private byte flags = 0;
	private int sequence = 0;
	private byte[] name = new byte[28];
	public boolean isOnline = false;
	public int index = 0;

	public Scene() {
		reset();
	}

	/**
	 * A null buffer leaves every field zero, and the final int at start+40 is read into index.
	 */
	public Scene(byte[] recv, int start) {
		reset();
		if(recv == null) return;
		int offset = start;
		devId = ByteUtils.readIntAt(recv, offset);
		offset += 4;
		type = recv[offset];
		offset += 1;
		subType = recv[offset];
		offset += 1;
		channel = recv[offset];
		offset += 1;
		flags = recv[offset];
		offset += 1;
		sequence = ByteUtils.readIntAt(recv, offset);
		offset += 4;
		System.arraycopy(recv, offset, name, 0, name.length);
		offset += name.length;
		index = ByteUtils.readIntAt(recv, offset);
	}

	private void reset(){
		Arrays.fill(name, (byte)0);
	}

	public byte[] toBytes(){
		int index = 0;
		byte[] bytes = new byte[44];
		Arrays.fill(bytes, (byte)0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(devId);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		bytes[index] = type;
		index += 1;
		bytes[index] = subType;
		index += 1;
		bytes[index] = channel;
		index += 1;
		bytes[index] = flags;
		index += 1;
		tempBytes = ByteUtils.intToBytes(sequence);
        System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
        System.arraycopy(name, 0, bytes, index, name.length);
		index += name.length;
		// The local index shadows the field, so this.index is needed to write the scene's index
		// rather than the running offset of 40.
		tempBytes = ByteUtils.intToBytes(this.index);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		return bytes;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setSubType(byte subType) {
		this.subType = subType;
	}

	public void setChannel(byte channel) {
		this.channel = channel;
	}

	public void setDevId(int devId) {
		this.devId = devId;
	}

	public int getDevId() {
		return devId;
	}

	public byte getType() {
		return type;
	}

	public byte getSubType() {
		return subType;
	}

	public byte getChannel() {
		return channel;
	}


	public void setFlags(byte aVal, byte bVal, byte cVal) {
		// The mask 0x31 keeps bits 0, 4 and 5 and clears the option bits. Only a value of exactly
		// 1 sets its bit, so flags 0x3F with (1, 0, 1) becomes 0x3B.
		flags &= 0x31;
		if (aVal == 1) {
			flags |= 2;
		}
		if (bVal == 1) {
			flags |= 4;
		}
		if (cVal == 1) {
			flags |= 8;
		}
	}

	/**
	 * Each option getter returns 1 when its bit (2, 4 or 8) is set.
	 */
	public byte getOptionA() {
		if ((flags & 2) == 0)
			return 0;
		else
			return 1;
	}

	public byte getOptionB() {
		if ((flags & 4) == 0)
			return 0;
		else
			return 1;
	}

	public byte getOptionC() {
		if ((flags & 8) == 0)
			return 0;
		else
			return 1;
	}

	public void setMode(final int mode) {
		// Clears only bits 4 and 5. Mode 1 sets 0x10, mode 2 sets 0x30, and 0 or any other value
		// leaves both bits clear.
		this.flags = (byte)(this.flags & 0xFFFFFFCF);
		switch (mode) {
			case 0:
				break;
			case 1:
				this.flags |= 16;
				break;
			case 2:
				this.flags = (byte)(this.flags | 0x30);
				break;
		}
	}

	public int getMode() {
		if ((this.flags & 0x10) == 0x0) {
			return 0;
		}
		// Bit 5 counts only when bit 4 is set, so flags holding just 0x20 read as mode 0.
		if ((this.flags & 0x20) == 0x0) {
			return 1;
		}
		return 2;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Zero-fills first, encodes with the platform default charset and cuts the result at 28 bytes.
	 */
	public void setName(String name) {
		Arrays.fill(this.name, (byte)0);
		if(name == null) return;
		byte[] bytes = name.getBytes();
		int size = bytes.length > this.name.length ? this.name.length : bytes.length;
		System.arraycopy(bytes, 0, this.name, 0, size);
	}

	public String getName() {
		return ByteUtils.readCString(name, 0, name.length);
	}

	public void setEnabled(boolean enabled) {
		isOnline = enabled;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
