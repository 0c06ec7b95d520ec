package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

import java.util.Arrays;

public class DeviceCredential {
   private int roomId = 0;
   private byte[] roomName = new byte[24];
   private int roomType = 0;
   private int roomFlags = 0;
   private int result = 0;

   public DeviceCredential() {
      this.resetName();
   }

   public DeviceCredential(byte[] data, int offset) {
      this.resetName();
      if (data != null) {
         this.roomId = ByteUtils.readIntAt(data, offset);
         int pos = offset + 4;
         System.arraycopy(data, pos, this.roomName, 0, this.roomName.length);
         pos += this.roomName.length;
         this.roomType = ByteUtils.readIntAt(data, pos);
         pos += 4;
         this.roomFlags = ByteUtils.readIntAt(data, pos);
         pos += 4;
         this.result = ByteUtils.readIntAt(data, pos);
         pos += 4;
      }

   }

   private void resetName() {
      Arrays.fill(this.roomName, (byte)0);
   }

   public void setName(String name) {
      Arrays.fill(this.roomName, (byte)0);
      if (name != null) {
         byte[] bytes = name.getBytes();
         int length = bytes.length;
         int count = length > this.roomName.length ? this.roomName.length : length;
         System.arraycopy(bytes, 0, this.roomName, 0, count);
      }

   }

   public byte[] toBytes() {
      byte[] buffer = new byte[40];
      Arrays.fill(buffer, (byte)0);
      int pos = 0;
      byte[] field = ByteUtils.intToBytes(this.roomId);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      System.arraycopy(this.roomName, 0, buffer, pos, this.roomName.length);
      pos += this.roomName.length;
      field = ByteUtils.intToBytes(this.roomType);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.roomFlags);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.result);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      return buffer;
   }

   public int getResult() {
      return this.result;
   }

   public void setRoomId(int id) {
      this.roomId = id;
   }

   public int getRoomId() {
      return this.roomId;
   }

   public String getName() {
      return ByteUtils.readCString(this.roomName, 0, this.roomName.length);
   }
}
