package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

import java.util.Arrays;

public class DeviceInfo2 {
   private byte[] deviceName = new byte[25];
   private int infoPort = 0;
   private int infoChannel = 0;
   private int infoStatus = 0;
   private int infoVersion = 1;
   private byte infoFlagA = 0;
   private int infoFlagB = 0;
   private byte infoFlagC = 0;
   private byte infoFlagD = 0;
   private byte infoFlagE = 0;
   private byte infoFlagF = 0;
   private byte infoFlagG = 0;
   private byte infoType = 0;
   private byte[] infoAddress = new byte[3];
   private byte infoCode = 0;
   private byte infoLevel = 0;
   private short infoValueA = 0;
   private short infoValueB = 0;
   private byte[] infoNameBytes = new byte[16];
   private byte[] infoPassBytes = new byte[16];
   private short infoValueC = 21450;
   private byte[] infoKey = new byte[4];
   private byte infoSubA = 0;
   private byte infoSubB = 0;
   private byte[] infoTypeCode = new byte[4];
   private int infoId = 0;
   private byte infoSubC = 0;
   private byte[] infoExtra = new byte[5];
   private byte infoTail = 0;

   public DeviceInfo2() {
      this.resetFields();
   }

   public DeviceInfo2(String code, int unused) {
      this.resetFields();
      if (code != null) {
         int firstDigit = Integer.valueOf(code.substring(0, 1));
         int typeDigit = Integer.valueOf(code.substring(1, 2));
         int thirdDigit = Integer.valueOf(code.substring(2, 3));
         int port = Integer.valueOf(code.substring(3, 5));
         int id = Integer.parseInt(code.substring(10, 18), 16);
         int codeValue = Integer.valueOf(code.substring(18, 20));
         int addressValue = Integer.parseInt(code.substring(20, 28), 10);
         String typeCode = code.substring(7, 10);
         this.infoPort = port;
         this.infoChannel = 1;
         this.infoStatus = 1;
         this.infoVersion = 0;
         this.infoFlagA = 1;
         this.infoFlagB = 36;
         this.infoFlagC = 1;
         this.infoType = typeDigit == 2 ? (byte)4 : (byte)8;
         this.infoCode = (byte)(codeValue & 255);
         this.infoSubB = (byte)(firstDigit & 255);
         byte[] addressBytes = ByteUtils.intToBytes(addressValue);
         System.arraycopy(addressBytes, 0, this.infoAddress, 0, this.infoAddress.length);
         byte[] typeCodeBytes = typeCode.getBytes();
         this.infoTypeCode[0] = typeCodeBytes[0];
         this.infoTypeCode[1] = typeCodeBytes[1];
         this.infoTypeCode[2] = typeCodeBytes[2];
         this.infoId = id;
         this.infoSubC = (byte)(typeDigit & 255);
      }

   }

   private void resetFields() {
      Arrays.fill(this.deviceName, (byte)0);
      Arrays.fill(this.infoAddress, (byte)0);
      Arrays.fill(this.infoNameBytes, (byte)0);
      Arrays.fill(this.infoPassBytes, (byte)0);
      Arrays.fill(this.infoKey, (byte)0);
      Arrays.fill(this.infoTypeCode, (byte)0);
      Arrays.fill(this.infoExtra, (byte)0);
   }

   public void setLevel(byte level) {
      this.infoLevel = level;
   }

   public void setDeviceName(String text) {
      Arrays.fill(this.deviceName, (byte)0);
      if (text != null) {
         byte[] bytes = text.getBytes();
         int length = bytes.length;
         int count = length > this.deviceName.length ? this.deviceName.length : length;
         System.arraycopy(bytes, 0, this.deviceName, 0, count);
      }

   }

   public byte[] toBytes() {
      byte[] buffer = new byte[108];
      Arrays.fill(buffer, (byte)0);
      int pos = 0;
      System.arraycopy(this.deviceName, 0, buffer, pos, this.deviceName.length);
      pos += this.deviceName.length + 2;
      buffer[pos] = this.infoLevel;
      pos += 1 + 4;
      buffer[pos] = (byte)this.infoPort;
      ++pos;
      buffer[pos] = (byte)this.infoChannel;
      ++pos;
      buffer[pos] = (byte)this.infoStatus;
      ++pos;
      buffer[pos] = (byte)this.infoVersion;
      ++pos;
      buffer[pos] = this.infoFlagA;
      ++pos;
      buffer[pos] = (byte)this.infoFlagB;
      ++pos;
      buffer[pos] = this.infoFlagC;
      ++pos;
      buffer[pos] = this.infoFlagD;
      ++pos;
      buffer[pos] = this.infoFlagE;
      ++pos;
      buffer[pos] = this.infoFlagF;
      ++pos;
      buffer[pos] = this.infoFlagG;
      ++pos;
      buffer[pos] = this.infoType;
      ++pos;
      System.arraycopy(this.infoAddress, 0, buffer, pos, this.infoAddress.length);
      pos += this.infoAddress.length;
      buffer[pos] = this.infoCode;
      ++pos;
      byte[] field = ByteUtils.shortToBytes(this.infoValueA);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.shortToBytes(this.infoValueB);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      System.arraycopy(this.infoNameBytes, 0, buffer, pos, this.infoNameBytes.length);
      pos += this.infoNameBytes.length;
      System.arraycopy(this.infoPassBytes, 0, buffer, pos, this.infoPassBytes.length);
      pos += this.infoPassBytes.length;
      field = ByteUtils.shortToBytes(this.infoValueC);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      System.arraycopy(this.infoKey, 0, buffer, pos, this.infoKey.length);
      pos += this.infoKey.length;
      buffer[pos] = this.infoSubA;
      ++pos;
      buffer[pos] = this.infoSubB;
      ++pos;
      System.arraycopy(this.infoTypeCode, 0, buffer, pos, this.infoTypeCode.length);
      pos += this.infoTypeCode.length;
      field = ByteUtils.intToBytes(this.infoId);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      buffer[pos] = this.infoSubC;
      ++pos;
      System.arraycopy(this.infoExtra, 0, buffer, pos, this.infoExtra.length);
      pos += this.infoExtra.length;
      buffer[pos] = this.infoTail;
      return buffer;
   }
}
