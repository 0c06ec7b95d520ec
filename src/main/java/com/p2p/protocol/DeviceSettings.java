/*
 * Holds one fixed 108-byte device settings record and converts it both ways. The byte-array
 * constructor reads the fields at consecutive offsets from a given start, and toBytes writes the
 * same fields back in the same order into a fresh 108-byte array. The setters and getters between
 * them edit single fields or single bits in the shared flag bytes statusFlags, optionFlags and
 * options. Several of those bits mark whether another field holds a value, as with the port
 * override and the preset index. Fixed-width text fields are held as zero-padded byte buffers and
 * are turned into or out of strings on access.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class DeviceSettings {
    private byte[] deviceName = new byte[25];
    private byte channel = 0;
    /**
     * -1 marks that no port is set; getPort returns it as -1, and setPort stores any negative
     * input as -1.
     */
    private byte port = -1;
    private short sessionId = 0;
    private int zoneId = 0;
    private int frameHeight = 0;
    private int frameRate = 0;
    private int quality = 1;
    private byte statusFlags = 0;
    private byte optionFlags = 0;
    private byte enabled = 0;
    private byte alarmLevel = 0;
    private byte presetIndex = 0;
    private byte sensitivity = 0;
    private byte interval = 0;
    private byte options = 0;
    public byte[] address = new byte[3];
    private byte motionLevel = 0;
    private short streamPort = 0;
    private short controlPort = 0;
    private byte[] username = new byte[16];
    private byte[] password = new byte[16];
    /**
     * No member here changes this, and the parser skips its two bytes, so toBytes always writes
     * this value at offsets 84-85.
     */
    private short protocolTag = 21450;  // 0x53CA
    public byte ddnsMode = 0;
    public byte wifiMode = 0;
    public byte recordMode = 0;
    private byte contrast = 0;
    private byte brightness = 0;
    private byte saturation = 0;
    private byte[] gateway = new byte[4];
    private int serialNumber = 0;
    private byte accessLevel = 0;
    private byte[] hardwareId = new byte[5];
    private byte model = 0;
    private byte sensorType = 0;
    public byte alarmOutput = 0;
    public byte alarmInput = 0;
    public byte motionDetect = 0;
    public byte playbackMode = 1;
    public byte rotate = -1;
    public byte volume = 50;

    public DeviceSettings() {
        this.clearBuffers();
    }

    /**
     * Builds a fresh record, and most arguments do not go into their namesake fields. quality
     * fills statusFlags from bit 1 up, with bit 0 set. alarmLevel, audioEnabled and contrast are
     * shifted into optionFlags at bits 5, 3 and 2. brightness goes to enabled and audio to
     * options. For example, quality 1, alarmLevel 0, audioEnabled 1 and contrast 1 give
     * statusFlags 3 and optionFlags 12. Arguments are not masked, so a wide value reaches higher
     * bits.
     */
    public DeviceSettings(int model, int brightness, int contrast, int quality, int audioEnabled, int alarmLevel, int audio) {
        this.clearBuffers();
        this.zoneId = 1;
        this.frameHeight = 1;
        this.frameRate = 1;
        this.model = (byte)model;
        this.sensitivity = 0;
        // The quality field is set to 0 here; the quality argument only feeds statusFlags.
        this.quality = 0;
        this.statusFlags = (byte)(1 | quality << 1);
        this.optionFlags = (byte)(alarmLevel << 5 | audioEnabled << 3 | contrast << 2);
        this.enabled = (byte)brightness;
        this.options = (byte)audio;
        this.accessLevel = (byte)3;
    }

    /**
     * Parses a record starting at offset; data must hold at least offset + 108 bytes, or
     * construction ends with an index exception. A null array keeps the cleared defaults, such as
     * port -1 and quality 1.
     */
    public DeviceSettings(byte[] data, int offset) {
        this.clearBuffers();
        if (data == null) {
            return;
        }
        int i = offset;
        System.arraycopy(data, i, this.deviceName, 0, this.deviceName.length);
        i += this.deviceName.length;
        this.channel = data[i++];
        this.port = data[i++];
        // Offset 27 carries no field, and toBytes writes it as zero.
        i++;  // skipped byte
        this.sessionId = ByteUtils.readShortAt(data, i);
        i += 2;
        this.alarmOutput = data[i++];
        this.alarmInput = data[i++];
        // These four one-byte fields are read unsigned, so the byte 0xC8 becomes 200 rather than
        // -56.
        this.zoneId = data[i++] & 255;
        this.frameHeight = data[i++] & 255;
        this.frameRate = data[i++] & 255;
        this.quality = data[i++] & 255;
        this.statusFlags = data[i++];
        this.optionFlags = data[i++];
        this.enabled = data[i++];
        this.alarmLevel = data[i++];
        this.presetIndex = data[i++];
        this.sensitivity = data[i++];
        this.interval = data[i++];
        this.options = data[i++];
        System.arraycopy(data, i, this.address, 0, this.address.length);
        i += this.address.length;
        this.motionLevel = data[i++];
        this.streamPort = ByteUtils.readShortAt(data, i);
        i += 2;
        this.controlPort = ByteUtils.readShortAt(data, i);
        i += 2;
        System.arraycopy(data, i, this.username, 0, this.username.length);
        i += this.username.length;
        System.arraycopy(data, i, this.password, 0, this.password.length);
        i += this.password.length;
        // Offsets 84-85 hold protocolTag, which is skipped here, so a parsed record keeps the
        // default tag.
        i += 2;
        this.ddnsMode = data[i++];
        this.wifiMode = data[i++];
        this.recordMode = data[i++];
        this.contrast = data[i++];
        this.brightness = data[i++];
        this.saturation = data[i++];
        System.arraycopy(data, i, this.gateway, 0, this.gateway.length);
        i += this.gateway.length;
        this.serialNumber = ByteUtils.readIntAt(data, i);
        i += 4;
        this.accessLevel = data[i++];
        System.arraycopy(data, i, this.hardwareId, 0, this.hardwareId.length);
        i += this.hardwareId.length;
        this.model = data[i++];
        this.sensorType = data[i++];
    }

    /**
     * Zeroes every fixed-size byte buffer; each constructor runs it before assigning any field.
     */
    private void clearBuffers() {
        Arrays.fill(this.deviceName, (byte)0);
        Arrays.fill(this.address, (byte)0);
        Arrays.fill(this.username, (byte)0);
        Arrays.fill(this.password, (byte)0);
        Arrays.fill(this.gateway, (byte)0);
        Arrays.fill(this.hardwareId, (byte)0);
    }

    /**
     * Returns the port only when bit 0x20 of options marks an override, and -1 otherwise. For
     * example, after setPortOverride(200) the port byte is -56 and this returns 200.
     */
    public int getOverridePort() {
        if ((this.options & 255 & 32) == 0) {
            return -1;
        }
        return this.port & 255;
    }

    /**
     * Returns the signed short, so a port set to 40000 reads back as -25536.
     */
    public int getControlPort() {
        return this.controlPort;
    }

    public byte getInterval() {
        return this.interval;
    }

    /**
     * Stores the signed byte, so setFrameHeight((byte) 200) makes getFrameHeight return -56, while
     * toBytes still writes the byte 200. A parsed value is always 0 to 255.
     */
    public void setFrameHeight(byte height) {
        this.frameHeight = height;
    }

    public void setAlarmLevel(int level) {
        this.alarmLevel = (byte)level;
    }

    /**
     * protocol 0 works on bit 0x08 of statusFlags and on sessionId; any other protocol works on
     * bit 0x10 and on streamPort. flag 1 sets the bit and stores value truncated to a short. Any
     * other flag only clears the bit and keeps the stored number. getStatusFlag reads the same two
     * bits.
     */
    public void setPortFlag(int protocol, int flag, int value) {
        if (protocol == 0) {
            if (flag == 1) {
                this.statusFlags = (byte)(this.statusFlags | 8);
                this.sessionId = (short)value;
            } else {
                this.statusFlags = (byte)(this.statusFlags & -9);
            }
        } else if (flag == 1) {
            this.statusFlags = (byte)(this.statusFlags | 16);
            this.streamPort = (short)value;
        } else {
            this.statusFlags = (byte)(this.statusFlags & -17);
        }
    }

    /**
     * Zero-fills first so a shorter name leaves no old bytes, then copies the
     * platform-default-charset encoding, cut to 25 bytes. The cut counts bytes, so a multi-byte
     * character can be split, and a 25-byte name has no terminating zero. null leaves the name
     * empty.
     */
    public void setDeviceName(String name) {
        Arrays.fill(this.deviceName, (byte)0);
        if (name == null) {
            return;
        }
        byte[] bytes = name.getBytes();
        int len = bytes.length;
        if (len > this.deviceName.length) {
            len = this.deviceName.length;
        }
        System.arraycopy(bytes, 0, this.deviceName, 0, len);
    }

    public void setEnabled(boolean tf) {
        this.enabled = tf ? (byte)1 : (byte)0;
    }

    /**
     * Writes each field at the offset the byte-array constructor reads it from, plus protocolTag
     * at 84-85 and a zero at 27. With two-byte shorts and four-byte ints, sensorType lands at
     * index 107 and fills the array exactly. Any change to field order or sizes must be made in
     * both places.
     */
    public byte[] toBytes() {
        byte[] data = new byte[108];
        Arrays.fill(data, (byte)0);
        int i = 0;
        System.arraycopy(this.deviceName, 0, data, i, this.deviceName.length);
        i += this.deviceName.length;
        data[i++] = this.channel;
        data[i++] = this.port;
        i++;  // skipped byte
        byte[] b2 = ByteUtils.shortToBytes(this.sessionId);
        System.arraycopy(b2, 0, data, i, b2.length);
        i += b2.length;
        data[i++] = this.alarmOutput;
        data[i++] = this.alarmInput;
        // The int fields are cast to their low byte, so values above 255 wrap; for example, 300 is
        // written as 44.
        data[i++] = (byte)this.zoneId;
        data[i++] = (byte)this.frameHeight;
        data[i++] = (byte)this.frameRate;
        data[i++] = (byte)this.quality;
        data[i++] = this.statusFlags;
        data[i++] = this.optionFlags;
        data[i++] = this.enabled;
        data[i++] = this.alarmLevel;
        data[i++] = this.presetIndex;
        data[i++] = this.sensitivity;
        data[i++] = this.interval;
        data[i++] = this.options;
        System.arraycopy(this.address, 0, data, i, this.address.length);
        i += this.address.length;
        data[i++] = this.motionLevel;
        byte[] b3 = ByteUtils.shortToBytes(this.streamPort);
        System.arraycopy(b3, 0, data, i, b3.length);
        i += b3.length;
        byte[] b4 = ByteUtils.shortToBytes(this.controlPort);
        System.arraycopy(b4, 0, data, i, b4.length);
        i += b4.length;
        System.arraycopy(this.username, 0, data, i, this.username.length);
        i += this.username.length;
        System.arraycopy(this.password, 0, data, i, this.password.length);
        i += this.password.length;
        byte[] b5 = ByteUtils.shortToBytes(this.protocolTag);
        System.arraycopy(b5, 0, data, i, b5.length);
        i += b5.length;
        data[i++] = this.ddnsMode;
        data[i++] = this.wifiMode;
        data[i++] = this.recordMode;
        data[i++] = this.contrast;
        data[i++] = this.brightness;
        data[i++] = this.saturation;
        System.arraycopy(this.gateway, 0, data, i, this.gateway.length);
        i += this.gateway.length;
        byte[] b6 = ByteUtils.intToBytes(this.serialNumber);
        System.arraycopy(b6, 0, data, i, b6.length);
        i += b6.length;
        data[i++] = this.accessLevel;
        System.arraycopy(this.hardwareId, 0, data, i, this.hardwareId.length);
        i += this.hardwareId.length;
        data[i++] = this.model;
        data[i++] = this.sensorType;
        return data;
    }

    public void setFrameRate(byte value) {
        this.frameRate = value;
    }

    public void setSensorType(int value) {
        this.sensorType = (byte)value;
    }

    /**
     * Same copy rules as setDeviceName, with a 16-byte limit.
     */
    public void setUsername(String value) {
        Arrays.fill(this.username, (byte)0);
        if (value == null) {
            return;
        }
        byte[] bytes = value.getBytes();
        int len = bytes.length;
        if (len > this.username.length) {
            len = this.username.length;
        }
        System.arraycopy(bytes, 0, this.username, 0, len);
    }

    /**
     * Sets or clears bit 0x02 of statusFlags, the bit that the seven-argument constructor fills
     * from its quality argument.
     */
    public void setStatusFlagA(boolean tf) {
        this.statusFlags = tf ? (byte)(this.statusFlags | 2) : (byte)(this.statusFlags & -3);
    }

    /**
     * Returns the internal array itself, so writes to it change what toBytes produces.
     */
    public byte[] getAddress() {
        return this.address;
    }

    public String getDeviceName() {
        return ByteUtils.readCString(this.deviceName, 0, this.deviceName.length);
    }

    public void setQuality(byte value) {
        this.quality = value;
    }

    /**
     * -1 means no preset: bit 0x10 of options is cleared and the index is stored as 0. Any other
     * value sets the bit and stores its low byte, so setPresetIndex(5) makes getPresetIndex return
     * 5.
     */
    public void setPresetIndex(int value) {
        if (value == -1) {
            this.options = (byte)(this.options & -17);
            value = 0;
        } else {
            this.options = (byte)(this.options | 16);
        }
        this.presetIndex = (byte)value;
    }

    /**
     * Same copy rules as setUsername: zero-filled, platform default charset, at most 16 bytes.
     */
    public void setPassword(String value) {
        Arrays.fill(this.password, (byte)0);
        if (value == null) {
            return;
        }
        byte[] bytes = value.getBytes();
        int len = bytes.length;
        if (len > this.password.length) {
            len = this.password.length;
        }
        System.arraycopy(bytes, 0, this.password, 0, len);
    }

    public void setStatusFlagC(boolean tf) {
        this.statusFlags = tf ? (byte)(this.statusFlags | 4) : (byte)(this.statusFlags & -5);
    }

    public String getUsername() {
        return ByteUtils.readCString(this.username, 0, this.username.length);
    }

    public void setInterval(byte value) {
        this.interval = value;
    }

    public void setBrightness(int value) {
        this.brightness = (byte)value;
    }

    /**
     * Bits 0x04, 0x08 and 0x20 of optionFlags each have a setter and an is-method. The
     * seven-argument constructor fills 0x04 from contrast, 0x08 from audioEnabled and 0x20 from
     * alarmLevel.
     */
    public void setOptionFlagB4(boolean tf) {
        this.optionFlags = tf ? (byte)(this.optionFlags | 4) : (byte)(this.optionFlags & -5);
    }

    public String getPassword() {
        return ByteUtils.readCString(this.password, 0, this.password.length);
    }

    public void setSessionId(int id) {
        this.sessionId = (short)id;
    }

    public void setOptionFlagB8(boolean tf) {
        this.optionFlags = tf ? (byte)(this.optionFlags | 8) : (byte)(this.optionFlags & -9);
    }

    public int getZoneId() {
        return this.zoneId;
    }

    public void setChannel(int value) {
        this.channel = (byte)value;
    }

    public void setOptionFlagB20(boolean tf) {
        this.optionFlags = tf ? (byte)(this.optionFlags | 32) : (byte)(this.optionFlags & -33);
    }

    public int getFrameHeight() {
        return this.frameHeight;
    }

    /**
     * Any negative value stores the no-port marker -1. 255 also becomes the byte -1, so
     * setPort(255) makes getPort return -1.
     */
    public void setPort(int value) {
        this.port = value < 0 ? (byte)-1 : (byte)value;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    /**
     * Only 1 sets bit 0x80 of options; every other value clears it. isOptionsEnabled reports the
     * bit as 1 or 0.
     */
    public void setOptionsEnabled(int i) {
        this.options = (byte)(i == 1 ? this.options | 128 : this.options & 127);
    }

    public int getSensitivity() {
        return this.sensitivity & 255;
    }

    /**
     * flag 0 reads bit 0x08 and any other value reads bit 0x10, the bits that setPortFlag writes
     * for protocol 0 and for the other protocols.
     */
    public int getStatusFlag(int flag) {
        int b = this.statusFlags & 255;
        if (flag == 0) {
            return (b & 8) == 0 ? 0 : 1;
        }
        return (b & 16) == 0 ? 0 : 1;
    }

    public String getHardwareId() {
        return ByteUtils.readCString(this.hardwareId, 0, this.hardwareId.length);
    }

    /**
     * -1 clears the override bit 0x20 and keeps the old port byte. Other values set the bit and
     * store their low byte in port, the same byte that setPort and getPort use.
     */
    public void setPortOverride(int value) {
        if (value == -1) {
            this.options = (byte)(this.options & -33);
            return;
        }
        this.options = (byte)(this.options | 32);
        this.port = (byte)value;
    }

    public int getQuality() {
        return this.quality;
    }

    public void setControlPort(int value) {
        this.controlPort = (short)value;
    }

    public int getModel() {
        return this.model & 255;
    }

    public int getRecordMode() {
        return this.recordMode & 255;
    }

    public int getSensorType() {
        return this.sensorType & 255;
    }

    /**
     * Returns -1 when bit 0x10 of options is clear, whatever presetIndex holds; otherwise returns
     * the index as 0 to 255.
     */
    public int getPresetIndex() {
        if ((this.options & 255 & 16) == 0) {
            return -1;
        }
        return this.presetIndex & 255;
    }

    /**
     * Only the exact byte 1 counts as enabled; a parsed 2 reads as false.
     */
    public boolean isEnabled() {
        return this.enabled == 1;
    }

    public boolean isStatusFlagA() {
        return (this.statusFlags & 2) != 0;
    }

    public boolean isOptionFlagB4() {
        return (this.optionFlags & 4) != 0;
    }

    public boolean isOptionFlagB8() {
        return (this.optionFlags & 8) != 0;
    }

    public boolean isOptionFlagB20() {
        return (this.optionFlags & 32) != 0;
    }

    /**
     * Returns the signed byte, so a stored 200 reads as -56; getModel and getSensorType, by
     * contrast, mask to 0 to 255.
     */
    public int getBrightness() {
        return this.brightness;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public int getChannel() {
        return this.channel & 255;
    }

    /**
     * The byte -1 means no port; every other byte is returned unsigned, from 0 to 254.
     */
    public int getPort() {
        if (this.port == -1) {
            return -1;
        }
        return this.port & 255;
    }

    public int isOptionsEnabled() {
        if ((this.options & 255 & 128) == 0) {
            return 0;
        }
        return 1;
    }

    public int getStreamPort() {
        return this.streamPort;
    }
}
