package com.p2p.protocol;

/**
 * Asks the gateway for a zone's current reading (command 295): the zone id,
 * its model and a flag, in the layout of the zone parameter message
 * (CommandMessage, as command 313 sends it).
 */
public class ZoneParamRequest {
	private int zoneId = 0;
	private short model = 0;
	private byte flag = 0;

	public void setZoneId(int zoneId) {
		this.zoneId = zoneId;
	}

	public void setModel(short model) {
		this.model = model;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public byte[] toByteArray() {
		CommandMessage message = new CommandMessage();
		message.id = zoneId;
		message.major = model;
		message.flag = flag;
		return message.toBytes();
	}
}
