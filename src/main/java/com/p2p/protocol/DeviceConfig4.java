package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class DeviceConfig4 implements Serializable {
   private int configId = 0;
   private byte[] configName = new byte[32];
   private int configVersion = 0;
   private byte configMode = 0;
   private byte configSubMode = 0;
   private short configPort = 0;
   private byte configKind = 0;
   private byte configModeFlag = 0;
   private byte configStatus = 0;
   private byte configUnits = 0;
   private short configValueA = 0;
   private short configValueB = 0;
   private short configValueC = 0;
   private byte configFlagA = 0;
   private byte configFlagB = 0;
   private byte[] configAddrA = new byte[3];
   private byte[] configAddress = new byte[3];
   private byte configFlagC = 0;
   private byte configFlagD = 0;
   private byte[] configBlob = new byte[10];
   private byte configTypeA = 0;
   private byte configTypeB = 0;
   private int configCodeA = 0;
   private int configCodeB = 0;
   private byte configFlagE = 0;
   private byte configFlagF = 0;
   private byte[] configKeyA = new byte[4];
   private byte[] configKeyB = new byte[4];
   private short configValueD = 0;
   private short configValueE = 0;
   private byte[] configPadA = new byte[2];
   private byte[] configPadB = new byte[2];
   private byte[] configPadC = new byte[2];
   private byte configMainType = 0;
   private byte configLevelB = 0;
   private int configTag = 0;
   public int configNumber = 0;
   public int configIndex = 0;
   private byte[] configSerial = new byte[8];
   private byte configFlagG = 0;
   private byte configFlagH = 0;
   private byte configFlagI = 0;
   private int configDefault = 25;
   public long configTimestamp = 0L;
   public int configHandle = -1;
   public int configCount = 0;
   public int configOffset = 0;
   public boolean configEnabled = false;
   public boolean configActive = false;
   public byte configByteA = 0;
   public byte configByteB = 0;
   public byte configByteC = 0;
   public byte configByteD = 0;
   public byte configByteE = 0;
   public byte configByteF = 0;
   public byte configByteG = 0;
   public short configShortA = 0;
   public short configShortB = 0;
   public int configIntA = 0;
   public int configIntB = 0;
   public int configIntC = 0;
   public int configIntD = 0;
   public int configIntE = 0;
   public int configIntF = 0;
   public List<AuthInfo> configDevices = null;

   public DeviceConfig4() {
      this.resetFields();
   }

   private void resetFields() {
      Arrays.fill(this.configName, (byte)0);
      Arrays.fill(this.configAddrA, (byte)0);
      Arrays.fill(this.configAddress, (byte)0);
      Arrays.fill(this.configBlob, (byte)0);
      Arrays.fill(this.configKeyA, (byte)0);
      Arrays.fill(this.configKeyB, (byte)0);
      Arrays.fill(this.configPadA, (byte)0);
      Arrays.fill(this.configPadB, (byte)0);
      Arrays.fill(this.configPadC, (byte)0);
   }

   public void setKind(byte value) {
      this.configKind = value;
   }

   public void setConfigName(String name) {
      Arrays.fill(this.configName, (byte)0);
      if (name != null) {
         byte[] bytes = name.getBytes();
         int length = bytes.length;
         int count = length > this.configName.length ? this.configName.length : length;
         System.arraycopy(bytes, 0, this.configName, 0, count);
      }

   }

   public void setAddress(byte[] address) {
      if (address != null) {
         System.arraycopy(address, 0, this.configAddress, 0, this.configAddress.length);
      }

   }

   public byte[] toBytes() {
      byte[] buffer = new byte[84];
      Arrays.fill(buffer, (byte)0);
      int pos = 0;
      byte[] field = ByteUtils.intToBytes(this.configId);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      System.arraycopy(this.configName, 0, buffer, pos, this.configName.length);
      pos += this.configName.length;
      field = ByteUtils.intToBytes(this.configVersion);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      buffer[pos] = this.configMode;
      ++pos;
      if (this.configKind == 37) {
         buffer[pos] = this.configSubMode;
         ++pos;
         pos += 2;
      } else {
         pos += 3;
      }

      buffer[pos] = this.configKind;
      ++pos;
      buffer[pos] = this.configModeFlag;
      ++pos;
      buffer[pos] = this.configStatus;
      ++pos;
      buffer[pos] = this.configUnits;
      ++pos;
      int kind = this.configKind & 255;
      int mainType = this.configMainType & 255;
      if ((this.configTypeA & 255 & 2) != 0) {
         System.arraycopy(this.configAddrA, 0, buffer, pos, this.configAddrA.length);
         pos += this.configAddrA.length;
         System.arraycopy(this.configAddress, 0, buffer, pos, this.configAddress.length);
         pos += this.configAddress.length;
         buffer[pos] = this.configFlagC;
         ++pos;
         buffer[pos] = this.configFlagD;
         ++pos;
      } else if (this.configModeFlag == 0 || this.configModeFlag == 1) {
         if (this.configStatus == 2 || this.configStatus == 4) {
            System.arraycopy(this.configAddrA, 0, buffer, pos, this.configAddrA.length);
            pos += this.configAddrA.length;
            System.arraycopy(this.configAddress, 0, buffer, pos, this.configAddress.length);
            pos += this.configAddress.length;
            buffer[pos] = this.configFlagC;
            ++pos;
            buffer[pos] = this.configFlagD;
            ++pos;
         }
      } else {
         field = ByteUtils.shortToBytes(this.configValueA);
         System.arraycopy(field, 0, buffer, pos, field.length);
         pos += field.length;
         field = ByteUtils.shortToBytes(this.configValueB);
         System.arraycopy(field, 0, buffer, pos, field.length);
         pos += field.length;
         field = ByteUtils.shortToBytes(this.configValueC);
         System.arraycopy(field, 0, buffer, pos, field.length);
         pos += field.length;
         buffer[pos] = this.configFlagA;
         ++pos;
         buffer[pos] = this.configFlagB;
         ++pos;
      }

      if (kind == 19 && mainType == 0) {
         System.arraycopy(this.configKeyA, 0, buffer, pos, this.configKeyA.length);
         pos += this.configKeyA.length;
         System.arraycopy(this.configKeyB, 0, buffer, pos, this.configKeyB.length);
         pos += this.configKeyB.length;
         field = ByteUtils.shortToBytes(this.configValueD);
         System.arraycopy(field, 0, buffer, pos, field.length);
         pos += field.length;
      } else if (kind == 1 || kind == 23) {
         System.arraycopy(this.configBlob, 0, buffer, pos, this.configBlob.length);
         pos += this.configBlob.length;
      } else {
         field = ByteUtils.intToBytes(this.configCodeA);
         System.arraycopy(field, 0, buffer, pos, field.length);
         pos += field.length;
         field = ByteUtils.intToBytes(this.configCodeB);
         System.arraycopy(field, 0, buffer, pos, field.length);
         pos += field.length;
         buffer[pos] = this.configFlagE;
         ++pos;
         buffer[pos] = this.configFlagF;
         ++pos;
      }

      buffer[pos] = this.configTypeA;
      ++pos;
      buffer[pos] = this.configTypeB;
      ++pos;
      if (kind != 8 && kind != 27 && kind != 30 && kind != 12) {
         if (kind == 19 && mainType == 0) {
            System.arraycopy(this.configPadB, 0, buffer, pos, this.configPadB.length);
            pos += this.configPadB.length;
         } else if (kind == 20) {
            System.arraycopy(this.configPadC, 0, buffer, pos, this.configPadC.length);
            pos += this.configPadC.length;
         } else {
            field = ByteUtils.shortToBytes(this.configValueE);
            System.arraycopy(field, 0, buffer, pos, field.length);
            pos += field.length;
         }
      } else {
         System.arraycopy(this.configPadA, 0, buffer, pos, this.configPadA.length);
         pos += this.configPadA.length;
      }

      buffer[pos] = this.configMainType;
      ++pos;
      buffer[pos] = this.configLevelB;
      ++pos;
      field = ByteUtils.intToBytes(this.configTag);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.configNumber);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      return buffer;
   }

   public void setModeFlag(byte value) {
      this.configModeFlag = value;
   }

   public void setStatus(byte value) {
      this.configStatus = value;
   }

   public void setUnits(byte value) {
      this.configUnits = value;
   }

   public void setMainType(byte value) {
      this.configMainType = value;
   }

   public void setSubMode(byte value) {
      this.configSubMode = value;
   }
}
