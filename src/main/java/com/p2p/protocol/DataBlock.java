package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

import java.util.Arrays;

public class DataBlock {
   public int blockId = 0;
   public byte[] blockData = new byte[16];
   public int blockLength = 0;
   public short blockFlags = 0;
   public byte blockType = 0;
   public byte blockExtra = 0;

   public DataBlock() {
      this.resetData();
   }

   public DataBlock(byte[] data, int offset) {
      this.resetData();
      if (data != null) {
         this.blockId = ByteUtils.readIntAt(data, offset);
         int pos = offset + 4;
         System.arraycopy(data, pos, this.blockData, 0, 16);
         pos += 16;
         this.blockLength = ByteUtils.readIntAt(data, pos);
         pos += 4;
         this.blockFlags = ByteUtils.readShortAt(data, pos);
         pos += 2;
         this.blockType = data[pos];
         ++pos;
      }

   }

   private void resetData() {
      Arrays.fill(this.blockData, (byte)0);
   }
}
