package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

import java.util.Arrays;

public class PacketFrame {
   public int address = 0;
   public byte[] sourceId = new byte[4];
   public short seqNumber = 0;
   public byte channel = 0;
   public byte subChannel = 0;
   public byte flags = 0;
   public byte status = 0;
   public byte reserved = 0;
   public byte[] payloadA = new byte[2];
   public byte[] payloadB = new byte[2];
   public byte modeA = 0;
   public byte modeB = 0;
   public byte modeC = 0;
   public byte modeD = 0;
   public byte levelA = 0;
   public byte levelB = 0;
   public short valueA = 0;
   public short valueB = 0;
   public int counter = 0;
   public short valueC = 0;
   public byte unitA = 0;
   public byte unitB = 0;
   public byte unitC = 0;
   public byte unitD = 0;
   public byte unitE = 0;
   public byte unitF = 0;
   public byte unitG = 0;
   public byte unitH = 0;
   public byte unitI = 0;
   public byte typeCode = 0;
   public byte subType = 0;
   public short[] extraValues = new short[3];

   public PacketFrame() {
      this.resetBuffers();
   }

   public PacketFrame(byte[] data, int offset) {
      this.resetBuffers();
      if (data != null) {
         this.address = ByteUtils.readIntAt(data, offset);
         int sourceIdPos = offset + 4;
         System.arraycopy(data, sourceIdPos, this.sourceId, 0, this.sourceId.length);
         int seqPos = sourceIdPos + this.sourceId.length;
         this.seqNumber = ByteUtils.readShortAt(data, seqPos);
         int flagsPos = seqPos + 2;
         this.flags = data[flagsPos];
         int statusPos = flagsPos + 1;
         this.status = data[statusPos];
         int pos = statusPos + 1;
         // type and subtype sit behind the first four body bytes, which are read per type below
         this.typeCode = data[pos + 4];
         this.subType = data[pos + 5];
         if (this.typeCode != 8 && this.typeCode != 27 && this.typeCode != 30) {
            if (this.typeCode == 23) {
               this.levelA = data[pos];
               ++pos;
               this.levelB = data[pos];
               ++pos;
            } else if (this.typeCode == 20) {
               this.modeA = data[pos];
               ++pos;
               this.modeB = data[pos];
               ++pos;
               this.modeC = data[pos];
               ++pos;
               this.modeD = data[pos];
               ++pos;
            } else if (this.typeCode == 31) {
               this.valueA = ByteUtils.readShortAt(data, pos);
               pos += 2;
               this.valueB = ByteUtils.readShortAt(data, pos);
               pos += 2;
               byte[] seqBytes = new byte[4];
               byte[] rawSeq = ByteUtils.shortToBytes(this.seqNumber);
               System.arraycopy(rawSeq, 0, seqBytes, 0, rawSeq.length);
               this.channel = seqBytes[0];
               this.subChannel = seqBytes[1];
            } else if (this.typeCode == 36) {
               this.valueC = ByteUtils.readShortAt(data, pos);
               pos += 2;
               this.unitA = data[pos];
               ++pos;
               this.unitB = data[pos];
               ++pos;
               byte[] seqBytes = new byte[2];
               byte[] rawSeq = ByteUtils.shortToBytes(this.seqNumber);
               System.arraycopy(rawSeq, 0, seqBytes, 0, rawSeq.length);
               this.unitH = seqBytes[0];
               this.unitI = seqBytes[1];
               pos += 2;
               this.unitC = data[pos];
               ++pos;
               this.unitD = data[pos];
               ++pos;
               this.unitE = data[pos];
               ++pos;
               this.unitF = data[pos];
               ++pos;
               this.unitG = data[pos];
               ++pos;
            } else if (this.typeCode == 7 && (this.subType == 23 || this.subType == 24)) {
               this.counter = ByteUtils.readIntAt(data, pos);
            }
         } else {
            System.arraycopy(data, pos, this.payloadA, 0, this.payloadA.length);
            pos += this.payloadA.length;
            System.arraycopy(data, pos, this.payloadB, 0, this.payloadB.length);
            pos += this.payloadB.length;
         }
      }

   }

   private void resetBuffers() {
      Arrays.fill(this.sourceId, (byte)0);
      Arrays.fill(this.payloadA, (byte)0);
      Arrays.fill(this.payloadB, (byte)0);
      Arrays.fill(this.extraValues, (short)0);
   }
}
