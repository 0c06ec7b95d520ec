package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

import java.util.Arrays;

public class DeviceCredential {
   private int credentialId = 0;
   private byte[] credentialName = new byte[24];
   private int credentialType = 0;
   private int credentialFlags = 0;
   private int credentialExpiry = 0;

   public DeviceCredential() {
      this.resetName();
   }

   public DeviceCredential(byte[] data, int offset) {
      this.resetName();
      if (data != null) {
         this.credentialId = ByteUtils.readIntAt(data, offset);
         int pos = offset + 4;
         System.arraycopy(data, pos, this.credentialName, 0, this.credentialName.length);
         pos += this.credentialName.length;
         this.credentialType = ByteUtils.readIntAt(data, pos);
         pos += 4;
         this.credentialFlags = ByteUtils.readIntAt(data, pos);
         pos += 4;
         this.credentialExpiry = ByteUtils.readIntAt(data, pos);
         pos += 4;
      }

   }

   private void resetName() {
      Arrays.fill(this.credentialName, (byte)0);
   }

   public void setName(String name) {
      Arrays.fill(this.credentialName, (byte)0);
      if (name != null) {
         byte[] bytes = name.getBytes();
         int length = bytes.length;
         int count = length > this.credentialName.length ? this.credentialName.length : length;
         System.arraycopy(bytes, 0, this.credentialName, 0, count);
      }

   }

   public byte[] toBytes() {
      byte[] buffer = new byte[40];
      Arrays.fill(buffer, (byte)0);
      int pos = 0;
      byte[] field = ByteUtils.intToBytes(this.credentialId);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      System.arraycopy(this.credentialName, 0, buffer, pos, this.credentialName.length);
      pos += this.credentialName.length;
      field = ByteUtils.intToBytes(this.credentialType);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.credentialFlags);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.credentialExpiry);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      return buffer;
   }

   public int getExpiry() {
      return this.credentialExpiry;
   }

   public void setCredentialId(int id) {
      this.credentialId = id;
   }

   public int getCredentialId() {
      return this.credentialId;
   }

   public String getName() {
      return ByteUtils.readCString(this.credentialName, 0, this.credentialName.length);
   }
}
