/*
 * Holds one network record and packs its fields, in declaration order, into a fixed 16-byte array.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 网络信息结构2，序列化长度为16字节
 */
public class NetworkInfo2
{
  public int serial = 0;
  public byte type = 0;
  public byte status = 0;
  public byte level = 0;
  public int timestamp = 0;

  public NetworkInfo2()
  {
    reset();
  }

  private void reset()
  {
  }

  public byte[] toBytes()
  {
    // Any bytes past the last field stay zero, so the result is 16 bytes long.
    byte[] arrayOfByte = new byte[16];
    java.util.Arrays.fill(arrayOfByte, (byte)0);
    int i = 0;
    byte[] arrayOfByte1 = ByteUtils.intToBytes(this.serial);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    // The three one-byte fields follow the serial's bytes at consecutive positions, each advancing
    // the shared offset i.
    arrayOfByte[(i++)] = this.type;
    arrayOfByte[(i++)] = this.status;
    arrayOfByte[(i++)] = this.level;
    arrayOfByte1 = ByteUtils.intToBytes(this.timestamp);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    return arrayOfByte;
  }
}
