package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

import java.util.Arrays;

public class SessionHeader {
   public int sessionId = 0;
   public int sequence = 0;
   public int ackNumber = -1;
   public int windowSize = 0;
   public int timeout = 0;
   public int retries = 0;

   public SessionHeader() {
   }

   public SessionHeader(byte[] data, int offset) {
      if (data != null) {
         this.sessionId = ByteUtils.readIntAt(data, offset);
         offset += 4;
         this.sequence = ByteUtils.readIntAt(data, offset);
         offset += 4;
         this.ackNumber = ByteUtils.readIntAt(data, offset);
         offset += 4;
         this.windowSize = ByteUtils.readIntAt(data, offset);
         offset += 4;
         this.timeout = ByteUtils.readIntAt(data, offset);
         offset += 4;
      }

   }

   public byte[] toBytes() {
      byte[] buffer = new byte[24];
      Arrays.fill(buffer, (byte)0);
      int pos = 0;
      byte[] field = ByteUtils.intToBytes(this.sessionId);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.sequence);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.ackNumber);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.windowSize);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.timeout);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      field = ByteUtils.intToBytes(this.retries);
      System.arraycopy(field, 0, buffer, pos, field.length);
      pos += field.length;
      return buffer;
   }
}
