/*
 * Packs a 24-byte channel record for output: callers set index, status, flags and data, then
 * toBytes lays them out.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 通道数据结构，总长度为24字节
 */
public class ChannelData
{
  public int index = 0;
  public byte status = 0;
  public byte flags = 0;
  public short count = 0;
  private byte[] data = new byte[16]; 
  public ChannelData()
  {
    reset();
  }
  private void reset()
  {
    java.util.Arrays.fill(this.data, (byte)0);
  }

  /**
   * Copies at most 16 bytes. A shorter input overwrites only its own length and leaves the rest of
   * data as it was, and null changes nothing.
   */
  public void setData(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      return;
    }
    int i = this.data.length;
    if (i > paramArrayOfByte.length) {
      i = paramArrayOfByte.length;
    }
    System.arraycopy(paramArrayOfByte, 0, this.data, 0, i);
  }
  public byte[] toBytes()
  {
    byte[] arrayOfByte = new byte[24];
    java.util.Arrays.fill(arrayOfByte, (byte)0);

    int i = 0;
    byte[] arrayOfByte1 = ByteUtils.intToBytes(this.index);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte[(i++)] = this.status;
    arrayOfByte[(i++)] = this.flags;
    // Offsets 6 and 7 stay zero, count is not part of the output, and data fills offsets 8..23.
    i += 2;
    System.arraycopy(this.data, 0, arrayOfByte, i, this.data.length);
    i += this.data.length;

    return arrayOfByte;
  }
}
