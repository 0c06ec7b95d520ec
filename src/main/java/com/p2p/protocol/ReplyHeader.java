package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class ReplyHeader {
   private int deviceId = 0;
   private int timestamp = 0;
   private short checksum = 0;
   private short reserved = 0;

   public ReplyHeader(byte[] data) {
      if (data.length >= 12) {
         this.deviceId = ByteUtils.readIntAt(data, 0);
         this.timestamp = ByteUtils.readIntAt(data, 4);
         this.checksum = ByteUtils.readShortAt(data, 8);
      }

   }

   public int getDeviceId() {
      return this.deviceId;
   }

   public short getChecksum() {
      return this.checksum;
   }

   public int getTimestamp() {
      return this.timestamp;
   }
}
