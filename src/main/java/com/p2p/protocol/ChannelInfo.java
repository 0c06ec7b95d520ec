/*
 * Holds one channel record and serializes it with toBytes into a zero-filled 20-byte array:
 * channel, type, flag, the two code bytes, count and then the two values, in that order. With
 * four-byte ints these fields take exactly 4+1+1+2+4+8 = 20 bytes, so the record ends with the
 * last value. No parsing constructor exists, so the record can only be written, not read back.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 通道信息结构, 结构大小为20字节
 */
public class ChannelInfo
{
  public int channel = 0;
  public byte type = 0;
  public byte flag = 0;
  public byte[] code = new byte[2];
  public int count = 0;
  public int[] values = new int[2];
  
  public ChannelInfo()
  {
    this.reset();
  }

  private void reset()
  {
    java.util.Arrays.fill(this.code, (byte)0);
    for (int i = 0; i < 2; i++)
      this.values[i] = 0;
  }

  public byte[] toBytes()
  {
    byte[] localObject = new byte[20];
    java.util.Arrays.fill(localObject, (byte)0);
    
    byte[] arr_byte1 = ByteUtils.intToBytes(this.channel);
    int i = 0;
    System.arraycopy(arr_byte1, 0, localObject, i, arr_byte1.length);
    i += arr_byte1.length;
    localObject[(i++)] = this.type;
    localObject[(i++)] = this.flag;
    System.arraycopy(this.code, 0, localObject, i, this.code.length);
    i += this.code.length;
    byte[] arr_byte2 = ByteUtils.intToBytes(this.count);
    System.arraycopy(arr_byte2, 0, localObject, i, arr_byte2.length);
    i += arr_byte2.length;
    // With four-byte ints, values[0] lands at bytes 12-15 and values[1] at bytes 16-19.
    for (int j = 0; j < 2; j++)
    {
      byte[] arr_byte3 = ByteUtils.intToBytes(this.values[j]);
      System.arraycopy(arr_byte3, 0, localObject, i, arr_byte3.length);
      i += arr_byte3.length;
    }
    
    return localObject;
  }
}
