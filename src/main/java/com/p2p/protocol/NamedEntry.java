/*
 * Pairs an id and a value with a name held in a 28-byte buffer. The name is set from a string and
 * read back as a C-style string.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class NamedEntry {

	public int id = 0;
	public int value = 0;
	private byte[] name = new byte[28];

	public NamedEntry(int id, int value) {
		this.id = id;
		this.value = value;
	}

	public String getName() {
		return ByteUtils.readCString(name, 0, name.length);
	}

	/**
	 * Copies at most 28 bytes of the string in the platform default encoding, so longer names are
	 * cut. Buffer bytes past a shorter name keep whatever they held before.
	 */
	public void setName(String cName) {
		if(cName == null) return;
		byte[] bytes = cName.getBytes();
		int size = bytes.length > this.name.length ? this.name.length : bytes.length;
		System.arraycopy(bytes, 0, this.name, 0, size);
	}
}
