/*
 * Holds one fixed 128-byte device settings record and converts it both ways. The byte-array
 * constructor reads the fields at consecutive offsets from a start index, and toBytes writes them
 * back in the same order into a fresh 128-byte array. Its first 107 bytes use the same field sizes
 * and offsets as DeviceSettings, though some slots carry other fields. It then adds a device
 * password, a trigger mode, a serial code and two trailing ints. Setters edit single fields and
 * the port bits of statusFlags.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class DeviceSettingsV2 {
    private byte[] deviceName = new byte[25];
    private byte deviceType = 0;
    private byte channel = -1;
    private byte groupId = 0;
    private short port = 0;
    public byte protocolVersion = 0;
    public byte subVersion = 0;
    private int zoneId = 0;
    private int frameHeight = 1;
    private int frameRate = 1;
    private int quality = 1;
    private byte statusFlags = 0;
    private byte optionFlags = 0;
    private byte volume = 0;
    private byte brightness = 0;
    private byte contrast = 0;
    private byte saturation = 0;
    private byte hue = 0;
    private byte presetIndex = 0;
    public byte[] address = new byte[3];
    private byte sensitivity = 0;
    private short httpPort = 0;
    private short streamPort = 0;
    private byte[] username = new byte[16];
    private byte[] password = new byte[16];
    private short protocolTag = 21450;
    public byte alarmInput = 0;
    public byte alarmOutput = 0;
    public byte motionEnabled = 0;
    private byte ddnsMode = 0;
    private byte wifiMode = 0;
    private byte recordMode = 0;
    private byte[] ipAddress = new byte[4];
    private int serialNumber = 0;
    private byte accessLevel = 0;
    private byte[] hardwareId = new byte[5];
    private byte model = 0;
    private byte[] devicePassword = new byte[6];
    private byte triggerMode = 0;
    private byte[] serialCode = new byte[5];
    private int lastUpdate = 0;
    /**
     * Both trailing ints are copied as parsed and written back as they are; nothing here computes
     * or checks crc.
     */
    private int crc = 0;

    public DeviceSettingsV2() {
        this.clearBuffers();
    }

    /**
     * Builds a fresh record, and the arguments land in fields other than their names.
     * alarm_enabled becomes model and motion_level becomes volume. resolution_global fills
     * statusFlags from bit 1 up, with bit 0 set. resolution_height, resolution_width and
     * decrypted_connection_flag are shifted into optionFlags at bits 5, 3 and 2. For example,
     * global 1, width 1, height 0 and flag 1 give statusFlags 3 and optionFlags 12. presetIndex is
     * fixed at 11 and accessLevel at 3.
     */
    public DeviceSettingsV2(int alarm_enabled, int motion_level, int decrypted_connection_flag, int resolution_global, int resolution_width, int resolution_height) {
        this.clearBuffers();
        this.zoneId = 1;
        this.frameHeight = 1;
        this.frameRate = 1;
        this.model = (byte)alarm_enabled;
        this.saturation = 0;
        this.quality = 0;
        this.statusFlags = (byte)(1 | resolution_global << 1);
        this.optionFlags = (byte)(resolution_height << 5 | resolution_width << 3 | decrypted_connection_flag << 2);
        this.volume = (byte)motion_level;
        this.presetIndex = (byte)11;
        this.accessLevel = (byte)3;
    }

    /**
     * Parses from offset and needs offset + 128 bytes, or construction ends with an index
     * exception. A null array keeps the cleared defaults, such as channel -1, frameHeight 1 and
     * quality 1.
     */
    public DeviceSettingsV2(byte[] data, int offset) {
        this.clearBuffers();
        if (data == null) {
            return;
        }
        int i = offset;
        System.arraycopy(data, i, this.deviceName, 0, this.deviceName.length);
        i += this.deviceName.length;
        this.deviceType = data[i++];
        this.channel = data[i++];
        this.groupId = data[i++];
        this.port = ByteUtils.readShortAt(data, i);
        i += 2;
        this.protocolVersion = data[i++];
        this.subVersion = data[i++];
        this.zoneId = data[i++] & 255;
        this.frameHeight = data[i++] & 255;
        this.frameRate = data[i++] & 255;
        this.quality = data[i++] & 255;
        this.statusFlags = data[i++];
        this.optionFlags = data[i++];
        this.volume = data[i++];
        this.brightness = data[i++];
        this.contrast = data[i++];
        this.saturation = data[i++];
        this.hue = data[i++];
        this.presetIndex = data[i++];
        System.arraycopy(data, i, this.address, 0, this.address.length);
        i += this.address.length;
        this.sensitivity = data[i++];
        this.httpPort = ByteUtils.readShortAt(data, i);
        i += 2;
        this.streamPort = ByteUtils.readShortAt(data, i);
        i += 2;
        System.arraycopy(data, i, this.username, 0, this.username.length);
        i += this.username.length;
        System.arraycopy(data, i, this.password, 0, this.password.length);
        i += this.password.length;
        // Offsets 84-85 hold protocolTag, which is skipped here; nothing in the class changes the
        // tag, so toBytes always writes the default.
        i += 2;
        this.alarmInput = data[i++];
        this.alarmOutput = data[i++];
        this.motionEnabled = data[i++];
        this.ddnsMode = data[i++];
        this.wifiMode = data[i++];
        this.recordMode = data[i++];
        System.arraycopy(data, i, this.ipAddress, 0, this.ipAddress.length);
        i += this.ipAddress.length;
        this.serialNumber = ByteUtils.readIntAt(data, i);
        i += 4;
        this.accessLevel = data[i++];
        System.arraycopy(data, i, this.hardwareId, 0, this.hardwareId.length);
        i += this.hardwareId.length;
        this.model = data[i++];
        // Offset 107 carries no field, and toBytes writes it as zero.
        i++;  // skipped byte
        System.arraycopy(data, i, this.devicePassword, 0, this.devicePassword.length);
        i += this.devicePassword.length;
        this.triggerMode = data[i++];
        System.arraycopy(data, i, this.serialCode, 0, this.serialCode.length);
        i += this.serialCode.length;
        this.lastUpdate = ByteUtils.readIntAt(data, i);
        i += 4;
        this.crc = ByteUtils.readIntAt(data, i);
    }

    /**
     * Zeroes every byte buffer, including devicePassword and serialCode; each constructor runs it
     * first.
     */
    private void clearBuffers() {
        Arrays.fill(this.deviceName, (byte)0);
        Arrays.fill(this.address, (byte)0);
        Arrays.fill(this.username, (byte)0);
        Arrays.fill(this.password, (byte)0);
        Arrays.fill(this.ipAddress, (byte)0);
        Arrays.fill(this.hardwareId, (byte)0);
        Arrays.fill(this.devicePassword, (byte)0);
        Arrays.fill(this.serialCode, (byte)0);
    }

    public void setMotionEnabled(byte newMotionStatus) {
        this.motionEnabled = newMotionStatus;
    }

    /**
     * protocol 0 works on bit 0x08 of statusFlags and on port; any other protocol works on bit
     * 0x10 and on httpPort. portDefaultFlag 1 sets the bit and stores newPort as a short; other
     * values only clear the bit. The byte is widened, masked with 247 or 239 and cast back, which
     * clears only that bit; for example, 0x18 & 247 gives 0x10.
     */
    public void setPortFlag(int protocol, int portDefaultFlag, int newPort) {
        if (protocol == 0) {
            if (portDefaultFlag == 1) {
                this.statusFlags = (byte)(this.statusFlags | 8);
                this.port = (short)newPort;
            } else {
                this.statusFlags = (byte)(this.statusFlags & 247);
            }
        } else if (portDefaultFlag == 1) {
            this.statusFlags = (byte)(this.statusFlags | 16);
            this.httpPort = (short)newPort;
        } else {
            this.statusFlags = (byte)(this.statusFlags & 239);
        }
    }

    /**
     * Zero-fills, then copies at most 25 bytes of the platform-default-charset encoding. null
     * leaves the name empty, and a full 25-byte name has no terminating zero.
     */
    public void setDeviceName(String newDeviceName) {
        Arrays.fill(this.deviceName, (byte)0);
        if (newDeviceName == null) {
            return;
        }
        byte[] bytes = newDeviceName.getBytes();
        int len = bytes.length;
        if (len > this.deviceName.length) {
            len = this.deviceName.length;
        }
        System.arraycopy(bytes, 0, this.deviceName, 0, len);
    }

    /**
     * Copies at most three bytes. A shorter array replaces only the leading bytes, so a two-byte
     * input keeps the old third byte. null changes nothing.
     */
    public void setAddress(byte[] address) {
        if (address == null) {
            return;
        }
        int iMaxSize = this.address.length;
        if (iMaxSize > address.length) {
            iMaxSize = address.length;  // trim the amount to what is set
        }
        System.arraycopy(address, 0, this.address, 0, iMaxSize);
    }

    /**
     * Writes each field at the offset the byte-array constructor reads it from, adding protocolTag
     * at 84-85 and a zero at 107. The crc int ends at index 127 and fills the array exactly. A
     * change to field order or sizes must be made in both methods.
     */
    public byte[] toBytes() {
        byte[] data = new byte[128];
        Arrays.fill(data, (byte)0);
        int i = 0;
        System.arraycopy(this.deviceName, 0, data, i, this.deviceName.length);
        i += this.deviceName.length;
        data[i++] = this.deviceType;
        data[i++] = this.channel;
        data[i++] = this.groupId;
        byte[] b2 = ByteUtils.shortToBytes(this.port);
        System.arraycopy(b2, 0, data, i, b2.length);
        i += b2.length;
        data[i++] = this.protocolVersion;
        data[i++] = this.subVersion;
        // The int fields are narrowed to their low byte; for example, 300 is written as 44.
        data[i++] = (byte)this.zoneId;
        data[i++] = (byte)this.frameHeight;
        data[i++] = (byte)this.frameRate;
        data[i++] = (byte)this.quality;
        data[i++] = this.statusFlags;
        data[i++] = this.optionFlags;
        data[i++] = this.volume;
        data[i++] = this.brightness; // brightness
        data[i++] = this.contrast; // contrast
        data[i++] = this.saturation; // saturation
        data[i++] = this.hue; // hue
        data[i++] = this.presetIndex;
        System.arraycopy(this.address, 0, data, i, this.address.length);
        i += this.address.length;
        data[i++] = this.sensitivity;
        byte[] b3 = ByteUtils.shortToBytes(this.httpPort);
        System.arraycopy(b3, 0, data, i, b3.length);
        i += b3.length;
        byte[] b4 = ByteUtils.shortToBytes(this.streamPort);
        System.arraycopy(b4, 0, data, i, b4.length);
        i += b4.length;
        System.arraycopy(this.username, 0, data, i, this.username.length);
        i += this.username.length;
        System.arraycopy(this.password, 0, data, i, this.password.length);
        i += this.password.length;
        byte[] b5 = ByteUtils.shortToBytes(this.protocolTag);
        System.arraycopy(b5, 0, data, i, b5.length);
        i += b5.length;
        data[i++] = this.alarmInput;
        data[i++] = this.alarmOutput;
        data[i++] = this.motionEnabled;
        data[i++] = this.ddnsMode;
        data[i++] = this.wifiMode;
        data[i++] = this.recordMode;
        System.arraycopy(this.ipAddress, 0, data, i, this.ipAddress.length);
        i += this.ipAddress.length;
        byte[] b6 = ByteUtils.intToBytes(this.serialNumber);
        System.arraycopy(b6, 0, data, i, b6.length);
        i += b6.length;
        data[i++] = this.accessLevel;
        System.arraycopy(this.hardwareId, 0, data, i, this.hardwareId.length);
        i += this.hardwareId.length;
        data[i++] = this.model;
        i++;  // skipped byte
        System.arraycopy(this.devicePassword, 0, data, i, this.devicePassword.length);
        i += this.devicePassword.length;
        data[i++] = this.triggerMode;
        System.arraycopy(this.serialCode, 0, data, i, this.serialCode.length);
        i += this.serialCode.length;
        byte[] b7 = ByteUtils.intToBytes(this.lastUpdate);
        System.arraycopy(b7, 0, data, i, b7.length);
        i += b7.length;
        byte[] b8 = ByteUtils.intToBytes(this.crc);
        System.arraycopy(b8, 0, data, i, b8.length);
        i += b8.length;
        return data;
    }

    public int getCrc() {
        return this.crc;
    }

    public void setTriggerMode(byte mode) {
        this.triggerMode = mode;
    }

    /**
     * Zero-fills, then copies at most 16 bytes of the platform-default-charset encoding; null
     * leaves the name empty.
     */
    public void setUsername(String newUsername) {
        Arrays.fill(this.username, (byte)0);
        if (newUsername == null) {
            return;
        }
        byte[] bytes = newUsername.getBytes();
        int len = bytes.length;
        if (len > this.username.length) {
            len = this.username.length;
        }
        System.arraycopy(bytes, 0, this.username, 0, len);
    }

    public void setGroupId(byte group) {
        this.groupId = group;
    }

    /**
     * Same rules as setUsername, using its own 16-byte buffer.
     */
    public void setPassword(String newPassword) {
        Arrays.fill(this.password, (byte)0);
        if (newPassword == null) {
            return;
        }
        byte[] bytes = newPassword.getBytes();
        int len = bytes.length;
        if (len > this.password.length) {
            len = this.password.length;
        }
        System.arraycopy(bytes, 0, this.password, 0, len);
    }

    /**
     * Copies at most six bytes of the platform-default-charset encoding over the start of
     * devicePassword, so only the leading bytes the new value covers change. null returns with the
     * buffer as it was.
     */
    public void setDevicePassword(String newPassword) {
        if (newPassword == null) {
            return;
        }
        byte[] bytes = newPassword.getBytes();
        int len = bytes.length;
        if (len > this.devicePassword.length) {
            len = this.devicePassword.length;
        }
        System.arraycopy(bytes, 0, this.devicePassword, 0, len);
    }
}
