package com.p2p.protocol;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.DeviceInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import net.cytania.smarthome.ByteUtils;

/**
 * One 76-byte command frame. Offsets: id 0..3, name 4..35, token 36..39, variant block 40..43,
 * kind 44, channel 45, level 46, units 47, an 8-byte block at 48..55, a 10-byte block at 56..65,
 * flags 66, flags2 67, a 2-byte field at 68..69, mainType 70, subMode 71, counter 72..75. An
 * optional tail follows after byte 76.
 */
public class CommandFrame implements Serializable
{
	private int id  = 0;
	private byte[] name = new byte[32];
	private int token = 0;
	private byte paramA = 0;
	private byte paramB = 0;
	private byte paramC = 0;
	private byte paramD = 0;
	private byte subType = 0;
	private byte subFlags = 0;
	private short subValue = 0;
	private int value = 0;
	private byte kind = 0;
	private byte channel = 0;
	private byte level = 0;
	
	private byte units = 0;
	private short brand = 0;
	private short interval = 0;
	private short deadline = 0;
	private byte sub1 = 0;
	private byte sub2 = 0;
	
	private byte dataA[] = new byte[3];
	private byte address[] = new byte[3];
	private byte status1 = 0;
	private byte status2 = 0;
	
	private byte dataC[] = new byte[10];
	
	private byte flags = 0;
	private byte flags2 = 0;
	private int startSeconds = 0;
	private int endSeconds = 0;
	
	private byte weekdays = 0;
	private byte code2 = 0;
	private byte paramsA[] = new byte[4];
	private byte paramsB[] = new byte[4];
	private short spare = 0;
	
	private byte startHour = 0;
	private byte startMinute = 0;
	private byte endHour = 0;
	private byte endMinute = 0;
	private byte alarmTemperature = 0;
	private byte alarmHumidity = 0;
	private byte bedWeekdays = 0;
	private byte auxH = 0;
	private short auxTime = 0;
	
	private short timeLimit = 0;
	private byte pairA[] = new byte[2];
	private byte nibbles[] = new byte[2];
	private byte bytesD[] = new byte[2];
	
	private byte mainType = 0;
	private byte subMode = 0;
	private int counter = 0;
	
	private byte extData[] = new byte[8];
	private byte extA = 0;
	private byte extB = 0;
	private byte extC = 0;
	private int threshold = 25;

	public long stamp = 0;
	public int onOffScene = -1;
	public int workTime = 0;
	public int delay = 0;
	public boolean enabled = false;
	public boolean ack = false;
	public int value2 = 0;
	
	public byte protoA = 0;
	public byte protoB = 0;
	public byte protoC = 0;
	public byte protoD = 0;
	public byte protoE = 0;
	public byte protoF = 0;
	public byte protoG = 0;
	
	public short shortA = 0;
	public short shortB = 0;
	public int startTime = 0;
	public int endTime = 0;
	public int elapsed = 0;
	
	public int pending = 0;
	public int retry = 0;
	public int total = 0;
	
	public short version = 3;
	public short revision = 1;
	public byte maxLen = 38;
	public byte minLen = 10;
	public byte protocolMode = 1;
	public long createdAt = 0;
	public long updatedAt = 0;
	
	public List<AuthInfo> schedules = null;
	public BedLog profile = null;
	
	public Map<Integer, List> bucketsA = new HashMap();
	public Map<Integer, List> bucketsB = new HashMap();
	public Map<Integer, List> bucketsC = new HashMap();
	public Map<Integer, List> bucketsD = new HashMap();


	/**
	 * The buckets stay empty until resetBuckets runs. Only the parsing constructor calls it.
	 */
	public CommandFrame() {
		this.reset();
	}
	
	/** The devices of a device-list reply (117): an 8-byte Status head, then 92-byte (version 1) or 76-byte entries. */
	public static List<CommandFrame> parseList(byte[] reply) {
		Status head = new Status(reply);
		// Entry i starts at 8 + i * size. For example, with version 1 the third entry (i = 2)
		// spans 192..283. A 92-byte entry is longer than 76, so its tail is parsed; a 76-byte
		// entry has no tail.
		int size = head.getVersion() == 1 ? 92 : 76;
		List<CommandFrame> devices = new ArrayList<CommandFrame>();
		// The loop stops at the count from the head or at the first entry that would run past the
		// reply, whichever comes first.
		for (int i = 0; i < head.getCount() && 8 + (i + 1) * size <= reply.length; i++)
			devices.add(new CommandFrame(Arrays.copyOfRange(reply, 8 + i * size, 8 + (i + 1) * size), 0, false));
		return devices;
	}

	public CommandFrame(byte packet[], int offset, boolean ack) {
		int p = 0;
		this.reset();
		if(packet == null) return;
		// A null packet, a negative offset, or fewer than 76 bytes after offset leaves every field
		// at its default and all four bucket maps empty.
		if(offset < 0 || packet.length - offset < 76) return;
		this.id = ByteUtils.readIntAt(packet, 0+offset);
		p += 4;
		System.arraycopy(packet, p+offset, this.name, 0, this.name.length);
		this.token = ByteUtils.readIntAt(packet, this.name.length+offset+p);
		p += this.name.length+4;
		// the kind byte follows the 4-byte variant block
		this.kind = packet[p+offset+4];
		// The kind byte at offset 44 is read before the 4-byte block at 40..43 is consumed,
		// because that block's layout depends on it: 0x24 gives four single bytes, 0x25 gives two
		// bytes and a short, and any other kind gives one int.
		if(this.kind == 0x24) {
			this.paramA = packet[p+offset];
			this.paramB = packet[p+offset+1];
			this.paramC = packet[p+offset+2];
			this.paramD = packet[p+offset+3];
			p += 4;
		}
		else
		if(this.kind == 0x25) {
			this.subType   = packet[p+offset];
			this.subFlags  = packet[p+offset+1];
			this.subValue  = ByteUtils.readShortAt(packet, p+offset+2);
			p += 4;
		}
		else {
			this.value = ByteUtils.readIntAt(packet, p+offset);
			p += 4;
		}
		// This is the same byte already read ahead; p is now 44, so both reads give the same
		// value.
		this.kind = packet[p+offset];
		p++;
		this.channel = packet[p+offset];
		p++;
		this.level = packet[p+offset];
		p++;
		this.units = packet[p+offset];
		p++;
		this.ack = ack;
		if((this.kind & 0xff) == 1 || (this.kind & 0xff) == 23) {
			this.brand = ByteUtils.readShortAt(packet, p+offset);
			p += 2;
			this.interval = ByteUtils.readShortAt(packet, p+offset);
			p += 2;
			this.deadline = ByteUtils.readShortAt(packet, p+offset);
			p += 2;
			this.sub1 = packet[p+offset];
			p++;
			this.sub2 = packet[p+offset];
			p++;
		}
		else {
			// This reads the flags byte at frame offset 66 (48 + 8 + 10) ahead of time, because
			// its bit 0x2 picks the layout of the 8-byte block at 48..55. toBytes tests the same
			// bit, so the two must stay in step.
			byte mask = packet[p+8+10+offset];
			if(((mask & 0xff)&2) != 0) {
				System.arraycopy(packet, p+offset, this.dataA, 0, this.dataA.length);
				p += this.dataA.length;
				
				System.arraycopy(packet, p+offset, this.address, 0, this.address.length);
				p += this.address.length;
				
				this.status1 = packet[p+offset];
				p++;
				this.status2 = packet[p+offset];
				p++;
			}
			else {
				if(this.channel != 0 && this.channel != 1) {
					this.brand = ByteUtils.readShortAt(packet, p+offset);
					p += 2;
					this.interval = ByteUtils.readShortAt(packet, p+offset);
					p += 2;
					this.deadline = ByteUtils.readShortAt(packet, p+offset);
					p += 2;
					this.sub1 = packet[p+offset];
					p++;
					this.sub2 = packet[p+offset];
					p++;
				}
				else {
					System.arraycopy(packet, p+offset, this.dataA, 0, this.dataA.length);
					p += this.dataA.length;
					
					System.arraycopy(packet, p+offset, this.address, 0, this.address.length);
					p += this.address.length;
					
					this.status1 = packet[p+offset];
					p++;
					this.status2 = packet[p+offset];
					p++;
				}
			}
		}
		int miniSize = 10+2+2;
		// This reads the mainType byte at frame offset 70 (56 + 14) ahead of time. Kind 19 with
		// mainType 0 selects the paramsA/paramsB layout here and the nibbles layout at offset 68.
		int msize = ((packet[p+miniSize+offset]&0xff));
		if((this.kind&0xff) == 19 && msize == 0) {
			System.arraycopy(packet, p+offset, this.paramsA, 0, this.paramsA.length);
			p += this.paramsA.length;
			System.arraycopy(packet, p+offset, this.paramsB, 0, this.paramsB.length);
			p += this.paramsB.length;
			// These are the two spare bytes after paramsB. They are skipped and not stored.
			p += 2;
			this.flags = packet[p+offset];
			p++;
			this.flags2 = packet[p+offset];
			p++;
		}
		else
		if(this.kind == 0x24) {
			this.startHour = packet[p+offset];
			p++;
			this.startMinute = packet[p+offset];
			p++;
			this.endHour = packet[p+offset];
			p++;
			this.endMinute = packet[p+offset];
			p++;
			this.alarmTemperature = packet[p+offset];
			p++;
			this.alarmHumidity = packet[p+offset];
			p++;
			this.bedWeekdays = packet[p+offset];
			p++;
			this.auxH = packet[p+offset];
			p++;
			this.auxTime = ByteUtils.readShortAt(packet, p+offset);
			p += 2;
			this.flags = packet[p+offset];
			p++;
			this.flags2 = packet[p+offset];
			p++;
		}
		else {
			if((this.kind & 0xff) == 1 || (this.kind & 0xff) == 23) {
				System.arraycopy(packet, p+offset, this.dataC, 0, this.dataC.length);
				p += this.dataC.length;
				this.flags = packet[p+offset];
				p++;
				this.flags2 = packet[p+offset];
				p++;
			}
			else {
				this.startSeconds = ByteUtils.readIntAt(packet, p+offset);
				p += 4;
				this.endSeconds = ByteUtils.readIntAt(packet, p+offset);
				p += 4;
				this.weekdays = packet[p+offset];
				p++;
				this.code2 = packet[p+offset];
				p++;
				this.flags = packet[p+offset];
				p++;
				this.flags2 = packet[p+offset];
				p++;
			}
		}
		if((this.kind&0xff) == 8 || (this.kind&0xff) == 27 || (this.kind&0xff) == 30 || (this.kind&0xff) == 12) {
			System.arraycopy(packet, p+offset, this.pairA, 0, this.pairA.length);
			p += this.pairA.length;
		}
		else
		if((this.kind&0xff) == 19 && msize == 0) {
			System.arraycopy(packet, p+offset, this.nibbles, 0, this.nibbles.length);
			p += this.nibbles.length;
		}
		else
		if((this.kind&0xff) == 20) {
			System.arraycopy(packet, p+offset, this.bytesD, 0, this.bytesD.length);
			p += this.bytesD.length;
		}
		else {
			this.timeLimit = ByteUtils.readShortAt(packet, p+offset);
			p += 2;
		}
		this.mainType = packet[p+offset];
		p++;
		this.subMode = packet[p+offset];
		p++;
		// This must come after mainType is read, because the number of bucket lists depends on it.
		this.resetBuckets();
		
		this.counter = ByteUtils.readIntAt(packet, p+offset);
		p += 4;
		// This tests the whole array length, not the length after offset. The checks inside then
		// return early when the tail does not fit.
		if(packet.length > 76) {
			if(!ack) {
				// The non-ack tail needs 15 bytes past the base frame (8 extData plus 7 single
				// bytes), so 91 bytes counted from offset. protoA, protoF and protoG are never
				// filled here.
				if(packet.length - offset < p + this.extData.length + 7) return;
				System.arraycopy(packet, p+offset, this.extData, 0, this.extData.length);
				p += this.extData.length;
				
				this.extA = packet[p+offset];
				p++;
				this.extB = packet[p+offset];
				p++;
				this.extC = packet[p+offset];
				p++;
				
				this.protoB = packet[p+offset];
				p++;
				this.protoC = packet[p+offset];
				p++;
				this.protoD = packet[p+offset];
				p++;
				this.protoE = packet[p+offset];
			}
			else {
				if(packet.length - offset < p + 8) return;
				// In an ack tail, value2 is the int at frame offset 80..83, and the 4 bytes at
				// 76..79 are skipped. This needs 84 bytes from offset.
				this.value2 = ByteUtils.readIntAt(packet, 4+p+offset);
			}
		}
	}
	
	private void reset() {
		Arrays.fill(this.name, (byte)0);
		Arrays.fill(this.dataA, (byte)0);
		Arrays.fill(this.address, (byte)0);
		Arrays.fill(this.dataC, (byte)0);
		Arrays.fill(this.paramsA, (byte)0);
		Arrays.fill(this.paramsB, (byte)0);
		Arrays.fill(this.pairA, (byte)0);
		Arrays.fill(this.nibbles, (byte)0);
		Arrays.fill(this.bytesD, (byte)0);
	}
	
	public boolean isBit7() {
		return (this.flags&0x80) != 0;
	}
	
	public byte getExtB() {
		return this.extB;
	}

	public byte getExtC() {
		return this.extC;
	}
	
	public boolean isBit2() {
		return (this.flags&0x4) != 0;
	}
	
	public boolean isBit3() {
		return (this.flags&0x8) != 0;
	}
	
	/**
	 * This tests the same bit, 0x4, as isBit2.
	 */
	public boolean isBit2Alt() {
		return (this.flags&0x4) != 0;
	}
	
	public boolean isBit5() {
		return (this.flags&0x20) != 0;
	}
	
	public byte getStartHour() {
		return this.startHour;
	}
	
	public byte getEndHour() {
		return this.endHour;
	}
	
	public byte getStartMinute() {
		return this.startMinute;
	}
	
	public byte getEndMinute() {
		return this.endMinute;
	}
	
	public byte getAlarmTemperature() {
		return this.alarmTemperature;
	}
	
	public byte getAlarmHumidity() {
		return this.alarmHumidity;
	}
	
	public byte getBedWeekdays() {
		return this.bedWeekdays;
	}
	
	public byte getParamC() {
		return this.paramC;
	}
	
	public byte getParamD() {
		return this.paramD;
	}
	
	public byte getAuxH() {
		return this.auxH;
	}
	
	public byte getParamB() {
		return this.paramB;
	}
	
	public byte getSubFlags() {
		return this.subFlags;
	}
	
	/**
	 * Lists in bucketsA are emptied before the map is cleared, so anyone still holding one of
	 * those lists sees it emptied too. For mainType 0/1 each map gets keys 0..19, for 2/3 it gets
	 * 0..26, and for 4/5 it gets 0..23, each mapped to a new empty list.
	 */
	public void resetBuckets() {
		Integer key;
		List list;
		if(this.bucketsA.size() != 0) {
			Iterator<Entry<Integer, List>> itor = this.bucketsA.entrySet().iterator();
			while(itor.hasNext()) {
				Entry<Integer, List> e = itor.next();
				e.getValue().clear();
			}
			this.bucketsA.clear();
		}
		if((this.mainType == 0x00) || (this.mainType == 0x01)) {
			for(int i=0; i<20; ++i) {
				key = (Integer)new Integer(i);
				list = (List)new ArrayList();
				this.bucketsA.put(key, list);
			}
			if(this.bucketsB.size() != 0) {
				Iterator<Entry<Integer, List>> itor = this.bucketsB.entrySet().iterator();
				while(itor.hasNext()) {
					Entry<Integer, List> e = itor.next();
					e.getValue().clear();
				}
				this.bucketsB.clear();
			}
			for(int i=0; i<20; ++i) {
				key = (Integer)new Integer(i);
				list = (List)new ArrayList();
				this.bucketsB.put(key, list);
			}
			if(this.bucketsC.size() != 0) {
				Iterator<Entry<Integer, List>> itor = this.bucketsC.entrySet().iterator();
				while(itor.hasNext()) {
					Entry<Integer, List> e = itor.next();
					e.getValue().clear();
				}
				this.bucketsC.clear();
			}
			for(int i=0; i<20; ++i) {
				key = (Integer)new Integer(i);
				list = (List)new ArrayList();
				this.bucketsC.put(key, list);
			}
			if(this.bucketsD.size() != 0) {
				Iterator<Entry<Integer, List>> itor = this.bucketsD.entrySet().iterator();
				while(itor.hasNext()) {
					Entry<Integer, List> e = itor.next();
					e.getValue().clear();
				}
				this.bucketsD.clear();
			}
			for(int i=0; i<20; ++i) {
				key = (Integer)new Integer(i);
				list = (List)new ArrayList();
				this.bucketsD.put(key, list);
			}
		}
		else {
			if((this.mainType == 0x02) || (this.mainType == 0x03)) {
				for(int i=0; i<27; ++i) {
					key = (Integer)new Integer(i);
					list = (List)new ArrayList();
					this.bucketsA.put(key, list);
				}
				if(this.bucketsB.size() != 0) {
					Iterator<Entry<Integer, List>> itor = this.bucketsB.entrySet().iterator();
					while(itor.hasNext()) {
						Entry<Integer, List> e = itor.next();
						e.getValue().clear();
					}
					this.bucketsB.clear();
				}
				for(int i=0; i<27; ++i) {
					key = (Integer)new Integer(i);
					list = (List)new ArrayList();
					this.bucketsB.put(key, list);
				}
				if(this.bucketsC.size() != 0) {
					Iterator<Entry<Integer, List>> itor = this.bucketsC.entrySet().iterator();
					while(itor.hasNext()) {
						Entry<Integer, List> e = itor.next();
						e.getValue().clear();
					}
					this.bucketsC.clear();
				}
				for(int i=0; i<27; ++i) {
					key = (Integer)new Integer(i);
					list = (List)new ArrayList();
					this.bucketsC.put(key, list);
				}
				if(this.bucketsD.size() != 0) {
					Iterator<Entry<Integer, List>> itor = this.bucketsD.entrySet().iterator();
					while(itor.hasNext()) {
						Entry<Integer, List> e = itor.next();
						e.getValue().clear();
					}
					this.bucketsD.clear();
				}
				for(int i=0; i<27; ++i) {
					key = (Integer)new Integer(i);
					list = (List)new ArrayList();
					this.bucketsD.put(key, list);
				}
			}
			else {
				// For any other mainType, bucketsA stays empty and bucketsB..bucketsD keep their
				// earlier keys and contents.
				if((this.mainType == 0x05) || (this.mainType == 0x04)) {
					for(int i=0; i<24; ++i) {
						key = (Integer)new Integer(i);
						list = (List)new ArrayList();
						this.bucketsA.put(key, list);
					}
					if(this.bucketsB.size() != 0) {
						Iterator<Entry<Integer, List>> itor = this.bucketsB.entrySet().iterator();
						while(itor.hasNext()) {
							Entry<Integer, List> e = itor.next();
							e.getValue().clear();
						}
						this.bucketsB.clear();
					}
					for(int i=0; i<24; ++i) {
						key = (Integer)new Integer(i);
						list = (List)new ArrayList();
						this.bucketsB.put(key, list);
					}
					if(this.bucketsC.size() != 0) {
						Iterator<Entry<Integer, List>> itor = this.bucketsC.entrySet().iterator();
						while(itor.hasNext()) {
							Entry<Integer, List> e = itor.next();
							e.getValue().clear();
						}
						this.bucketsC.clear();
					}
					for(int i=0; i<24; ++i) {
						key = (Integer)new Integer(i);
						list = (List)new ArrayList();
						this.bucketsC.put(key, list);
					}
					if(this.bucketsD.size() != 0) {
						Iterator<Entry<Integer, List>> itor = this.bucketsD.entrySet().iterator();
						while(itor.hasNext()) {
							Entry<Integer, List> e = itor.next();
							e.getValue().clear();
						}
						this.bucketsD.clear();
					}
					for(int i=0; i<24; ++i) {
						key = (Integer)new Integer(i);
						list = (List)new ArrayList();
						this.bucketsD.put(key, list);
					}
				}
			}
		}
	}

	public void setKind(byte c) {
		this.kind = c;
	}

	public void setToken(int c) {
		this.token = c;
	}

	/**
	 * This writes paramsA, not paramA. An index outside 0..3 is ignored.
	 */
	public void setParamA(int i, byte c) {
		if(i >= 0 && i < 4) {
			this.paramsA[i] = c;
		}
	}
	
	/**
	 * The string is encoded with the platform default charset and cut at 32 bytes, which can split
	 * a multibyte character. A 32-byte name has no terminating zero. null leaves the name all
	 * zeros.
	 */
	public void setName(String s) {
		Arrays.fill(this.name, (byte)0);
		if(s == null) return;
		byte[] ba = (byte[])s.getBytes();
		int n = ba.length;
		if(n > this.name.length) n = this.name.length;
		System.arraycopy(ba, 0, this.name, 0, n);
	}

	public void setBrand(short c) {
		this.brand = c;
	}
	
	public void setBit2(boolean state) {
		if(state) {
			this.flags |= 0x4;
		}
		else {
			this.flags &= ~0x4;
		}
	}

	/**
	 * extB follows flag bit 0x40. Clearing the bit also zeroes extB.
	 */
	public void setBit6WithValue(boolean state, byte value) {
		if(state) {
			this.flags |= 0x40;
			this.extB = value;
		}
		else {
			this.flags &= ~0x40;
			this.extB = 0;
		}
	}

	/**
	 * A non-null c shorter than 3 bytes makes System.arraycopy throw IndexOutOfBoundsException.
	 */
	public void setAddress(byte c[]) {
		if(c == null) return;
		System.arraycopy(c, 0, this.address, 0, this.address.length);
	}
	
	public void setMode(byte c) {
		this.channel = c;
	}

	public void setValue(int c) {
		this.value = c;
	}
	
	public void setParamBAt(int i, byte c) {
		if(i >= 0 && i < 4) {
			this.paramsB[i] = c;
		}
	}

	public void setInterval(short c) {
		this.interval = c;
	}
	
	public void setBit3(boolean state) {
		if(state) {
			this.flags |= 0x8;
		}
		else {
			this.flags &= ~0x8;
		}
	}

	/**
	 * extC follows flag bit 0x80. Clearing the bit also zeroes extC.
	 */
	public void setBit7WithValue(boolean state, byte value) {
		if(state) {
			this.flags |= 0x80;
			this.extC = value;
		}
		else {
			this.flags &= ~0x80;
			this.extC = 0;
		}
	}

	/**
	 * Up to 2 bytes are copied. A 1-byte input leaves pairA[1] unchanged.
	 */
	public void setPairA(byte c[]) {
		if(c == null) return;
		int n = this.pairA.length;
		if(n>c.length) n = c.length;
		System.arraycopy(c, 0, this.pairA, 0, n);
	}
	
	/**
	 * This returns the internal array, so writes through it change this frame.
	 */
	public byte[] getAddress() {
		return this.address;
	}

	public byte getParamA(int i) {
		byte c = 0;
		if(i >= 0 && i < 4) {
			c = this.paramsA[i];
		}
		return c;
	}
	
	/**
	 * Index 0/1 is the low/high nibble of nibbles[0], and 2/3 the low/high nibble of nibbles[1].
	 * For 0 and 2, c must be 0..15, because it is ORed in unmasked; a negative or larger c also
	 * overwrites the other nibble. For example, setNibble(1, 3) on 0x05 gives 0x35. An index
	 * outside 0..3 changes nothing, and the return value is always 0.
	 */
	public byte setNibble(int i, byte c) {
		if(i == 0) {
			this.nibbles[0] &= 0xf0;
			this.nibbles[0] |= c;
		}
		else
		if(i == 1) {
			this.nibbles[0] &= 0x0f;
			this.nibbles[0] |= (byte)(c<<4);
		}
		else
		if(i == 2) {
			this.nibbles[1] &= 0xf0;
			this.nibbles[1] |= c;
		}
		else
		if(i == 3) {
			this.nibbles[1] &= 0x0f;
			this.nibbles[1] |= (byte)(c<<4);
		}
		return 0;
	}

	public void setLevel(byte c) {
		this.level = c;
	}

	public void setDeadline(short c) {
		this.deadline = c;
	}
	
	/**
	 * This sets the same bit, 0x4, as setBit2.
	 */
	public void setBit2Alt(boolean state) {
		if(state) {
			this.flags |= 0x4;
		}
		else {
			this.flags &= ~0x4;
		}
	}
	
	public byte[] toBytes() {
		// The result is always the 76-byte base frame. extData, extA..extC, the proto bytes and
		// value2 are not written.
		byte[] packet = new byte[76];
		int p = 0;
		Arrays.fill(packet, (byte)0);
		int kind = (int)(this.kind&0xff);
		int mainType = (int)(this.mainType&0xff);

		byte buf[] = ByteUtils.intToBytes(this.id);
		System.arraycopy(buf, 0, packet, 0, buf.length);
		p += buf.length;
		
		System.arraycopy(this.name, 0, packet, p, this.name.length);
		p += this.name.length;
		
		buf = ByteUtils.intToBytes(this.token);
		System.arraycopy(buf, 0, packet, p, buf.length);
		p += buf.length;
		
		if(kind == 0x24) {
			packet[p] = this.paramA;
			p++;
			packet[p] = this.paramB;
			p++;
			packet[p] = this.paramC;
			p++;
			packet[p] = this.paramD;
			p++;
		}
		else
		if(kind == 0x25) {
			packet[p] = this.subType;
			p++;
			packet[p] = this.subFlags;
			p++;
			p += 2;
		}
		else {
			buf = ByteUtils.intToBytes(this.value);
			System.arraycopy(buf, 0, packet, p, buf.length);
			p += buf.length;
		}
		packet[p] = this.kind;
		p++;
		packet[p] = this.channel;
		p++;
		packet[p] = this.level;
		p++;
		packet[p] = this.units;
		p++;
		// Flag bit 0x2 puts dataA, address and the status bytes in the 8-byte block. It must match
		// the mask the parser reads at offset 66.
		if((this.flags&0xff&2) != 0) {
			System.arraycopy(this.dataA, 0, packet, p, this.dataA.length);
			p += this.dataA.length;
			
			System.arraycopy(this.address, 0, packet, p, this.address.length);
			p += this.address.length;
			
			packet[p] = this.status1;
			p++;
			packet[p] = this.status2;
			p++;
		}
		else {
		if(this.channel != 0 && this.channel != 1) {
			buf = ByteUtils.shortToBytes(this.brand);
			System.arraycopy(buf, 0, packet, p, buf.length);
			p += buf.length;
			
			buf = ByteUtils.shortToBytes(this.interval);
			System.arraycopy(buf, 0, packet, p, buf.length);
			p += buf.length;
			
			buf = ByteUtils.shortToBytes(this.deadline);
			System.arraycopy(buf, 0, packet, p, buf.length);
			p += buf.length;
			
			packet[p] = this.sub1;
			p++;
			packet[p] = this.sub2;
			p++;
		}
		else {
		// With channel 0 or 1, dataA, address and status are written only for level 2 or 4. Any
		// other level leaves these 8 bytes zero.
		if(this.level == 0x2 || this.level == 0x4) {
			System.arraycopy(this.dataA, 0, packet, p, this.dataA.length);
			p += this.dataA.length;
			
			System.arraycopy(this.address, 0, packet, p, this.address.length);
			p += this.address.length;
			
			packet[p] = this.status1;
			p++;
			packet[p] = this.status2;
			p++;
		}
		else {
			p += this.dataA.length + this.address.length + 2;
		}
		}
		}
		// Every branch of this step writes exactly 10 bytes (4+4+2, 8+2, 10, or 4+4+1+1), so flags
		// always lands at offset 66, where the parser looks for it.
		if(kind == 19 && mainType == 0x0) {
			System.arraycopy(this.paramsA, 0, packet, p, this.paramsA.length);
			p += this.paramsA.length;
			System.arraycopy(this.paramsB, 0, packet, p, this.paramsB.length);
			p += this.paramsB.length;
			
			buf = ByteUtils.shortToBytes(this.spare);
			System.arraycopy(buf, 0, packet, p, buf.length);
			p += buf.length;
			
		}
		else
		if(kind == 0x24) {
			packet[p] = this.startHour;
			p++;
			packet[p] = this.startMinute;
			p++;
			packet[p] = this.endHour;
			p++;
			packet[p] = this.endMinute;
			p++;
			packet[p] = this.alarmTemperature;
			p++;
			packet[p] = this.alarmHumidity;
			p++;
			packet[p] = this.bedWeekdays;
			p++;
			packet[p] = this.auxH;
			p++;
			buf = ByteUtils.shortToBytes(this.auxTime);
			System.arraycopy(buf, 0, packet, p, buf.length);
			p += buf.length;
		}
		else {
			if(kind == 1 || kind == 23) {
				System.arraycopy(this.dataC, 0, packet, p, this.dataC.length);
				p += this.dataC.length;
			}
			else {
				buf = ByteUtils.intToBytes(this.startSeconds);
				System.arraycopy(buf, 0, packet, p, buf.length);
				p += buf.length;
				
				buf = ByteUtils.intToBytes(this.endSeconds);
				System.arraycopy(buf, 0, packet, p, buf.length);
				p += buf.length;
				
				packet[p] = this.weekdays;
				p++;
				packet[p] = this.code2;
				p++;
			}
		}
		packet[p] = this.flags;
		p++;
		packet[p] = this.flags2;
		p++;
		// This is the 2-byte field at offset 68. It is chosen by kind the same way the parser
		// chooses it.
		if((kind == 8) || (kind == 27) || (kind == 30) || (kind == 12)) {
			System.arraycopy(this.pairA, 0, packet, p, this.pairA.length);
			p += this.pairA.length;
		}
		else
		if((kind == 19) && (mainType == 0x0)) {
			System.arraycopy(this.nibbles, 0, packet, p, this.nibbles.length);
			p += this.nibbles.length;
		}
		else
		if(kind == 20) {
			System.arraycopy(this.bytesD, 0, packet, p, this.bytesD.length);
			p += this.bytesD.length;
		}
		else {
			buf = ByteUtils.shortToBytes(this.timeLimit);
			System.arraycopy(buf, 0, packet, p, buf.length);
			p += buf.length;
		}
		packet[p] = this.mainType;
		p++;
		packet[p] = this.subMode;
		p++;
		buf = ByteUtils.intToBytes(this.counter);
		System.arraycopy(buf, 0, packet, p, buf.length);
		p += buf.length;
		return packet;
	}

	public byte getParamBAt(int i) {
		byte c = 0;
		if(i >= 0 && i < 4) {
			c = this.paramsB[i];
		}
		return c;
	}

	/**
	 * The short is read as unsigned, 0..65535.
	 */
	public int getBrand() {
		return this.brand&0xffff;
	}

	public void setUnits(byte ch) {
		this.units = ch;
	}

	/**
	 * There is no bounds check, so an index outside 0..1 throws.
	 */
	public void setBytesD(int i, byte ch) {
		this.bytesD[i] = ch;
	}

	public void setTimeLimit(short c) {
		this.timeLimit = c;
	}
	
	/**
	 * This sets the same bit, 0x8, as setBit3.
	 */
	public void setBit3Alt(boolean state) {
		if(state) {
			this.flags |= 0x8;
		}
		else {
			this.flags &= ~0x8;
		}
	}

	/**
	 * Bit 0x2 of this byte decides which layout toBytes uses for offsets 48..55.
	 */
	public void setFlags(byte ch) {
		this.flags = ch;
	}

	public void setStartSeconds(int seconds) {
		this.startSeconds = seconds;
	}

	/**
	 * subMode always takes the low 8 bits of value. Only kind 36 (0x24) goes on to map buf[0] bit
	 * 0x1 to flag 0x4, 0x2 to 0x8, 0x4 to 0x40 and 0x8 to 0x20, and to copy buf[1] into auxH. For
	 * example, buf[0] = 0x05 sets 0x4 and 0x40 and clears 0x8 and 0x20.
	 */
	public void applyFlagWord(short value) {
		this.subMode = (byte)value;
		if(this.kind != 36) return;
		byte buf[] = ByteUtils.shortToBytes(value);
		if((buf[0]&0x1) != 0) {
			this.setBit2Alt(true);
		}
		else {
			this.setBit2Alt(false);
		}
		if((buf[0]&0x2) != 0) {
			this.setBit3Alt(true);
		}
		else {
			this.setBit3Alt(false);
		}
		if((buf[0]&0x4) != 0) {
			// This uses setBit6, not setBit6WithValue, so extB is left unchanged.
			this.setBit6(true);
		}
		else {
			this.setBit6(false);
		}
		if((buf[0]&0x8) != 0) {
			if(!this.isBit5()) {
				this.setBit5(true);
			}
		}
		else {
			if(this.isBit5()) {
				this.setBit5(false);
			}
		}
		this.setAuxH(buf[1]);
	}

	public void setBit6(boolean state) {
		if(state) {
			this.flags |= 0x40;
		}
		else {
			this.flags &= ~0x40;
		}
	}

	public byte[] getDataC() {
		return this.dataC;
	}

	public byte getFlags() {
		return this.flags;
	}

	public void setPairA0(byte ch) {
		this.pairA[0] = ch;
	}

	public void setEndSeconds(int seconds) {
		this.endSeconds = seconds;
	}

	public void setAuxTime(short c) {
		this.auxTime = c;
	}

	public void setBit5(boolean state) {
		if(state) {
			this.flags |= 0x20;
		}
		else {
			this.flags &= ~0x20;
		}
	}

	public byte getNibble(int i) {
		int c = 0;
		if(i == 0) {
			c = this.nibbles[0]&0xf;
		}
		else
		if(i == 1) {
			// The mask removes the sign extension of the shift, so the result is always 0..15.
			c = (this.nibbles[0]>>4)&0xf;
		}
		else
		if(i == 2) {
			c = this.nibbles[1]&0xf;
		}
		else
		if(i == 3) {
			c = (this.nibbles[1]>>4)&0xf;
		}
		return (byte)c;
	}

	public int getStartSeconds() {
		return this.startSeconds;
	}

	public void setPairA1(byte ch) {
		this.pairA[1] = ch;
	}

	public byte getBytesD(int i) {
		return this.bytesD[i];
	}

	public int getEndSeconds() {
		return this.endSeconds;
	}

	public void setWeekdays(byte b) {
		this.weekdays = b;
	}

	public byte getWeekdays() {
		return this.weekdays;
	}

	public void setCode2(byte b) {
		this.code2 = b;
	}

	public void setThreshold(int t) {
		this.threshold = t;
	}

	public short getTimeLimit() {
		return this.timeLimit;
	}

	public void setMainType(byte b) {
		this.mainType = b;
	}

	public String getName() {
		return ByteUtils.readCString(this.name, 0, this.name.length);
	}

	public void setExtA(byte b) {
		this.extA = b;
	}

	public int getId() {
		return this.id;
	}

	public void setStartHour(byte b) {
		this.startHour = b;	
	}

	public int getToken() {
		return this.token;
	}

	public void setEndHour(byte b) {
		this.endHour = b;	
	}
	
	public int getKind() {
		return this.kind&0xff;
	}

	public void setStartMinute(byte b) {
		this.startMinute = b;
	}

	/**
	 * This returns channel, sign-extended, so the range is -128..127.
	 */
	public int getMode() {
		return this.channel;
	}

	public void setEndMinute(byte b) {
		this.endMinute = b;	
	}
	
	public int getLevel() {
		return this.level;
	}

	public void setAlarmTemperature(byte b) {
		this.alarmTemperature = b;	
	}

	public int getMainType() {
		return this.mainType&0xff;
	}

	public void setAlarmHumidity(byte b) {
		this.alarmHumidity = b;	
	}

	public byte getSubMode() {
		return this.subMode;
	}

	public void setBedWeekdays(byte b) {
		this.bedWeekdays = b;
	}
	
	public short getDeadline() {
		return this.deadline;
	}

	public void setParamC(byte b) {
		this.paramC = b;
	}

	public void setParamD(byte b) {
		this.paramD = b;
	}

	public byte[] getDataA() {
		return this.dataA;
	}
	
	public byte getPairA0() {
		return this.pairA[0];
	}
	
	public void setAuxH(byte b) {
		this.auxH = b;
	}
	
	public byte getPairA1() {
		return this.pairA[1];
	}
	
	public void setParamB(byte b) {
		this.paramB = b;
	}

	public byte[] getExtData() {
		return this.extData;
	}

	public byte getExtA() {
		return this.extA;
	}

	public int getThreshold() {
		return this.threshold;
	}

	public boolean isBit6() {
		return (this.flags&0x40) != 0;
	}
}
