/*
 * Packs a 12-byte server endpoint record in which toBytes writes serial, kind, version, port and
 * address, in that order, into a zero-filled array. Only writing is provided, with no parser;
 * version starts at 15 unless a caller changes it.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 服务端节点结构，总长度为12字节
 */
public class ServerEndpoint
{
  public int serial = 0;
  public byte kind = 0;
  public byte version = 15;
  public short port = 0;
  public int address = 0;

  public ServerEndpoint()
  {
  }

  public byte[] toBytes()
  {
    byte[] arrayOfByte = new byte[12];
    java.util.Arrays.fill(arrayOfByte, (byte)0);

    int i = 0;
    byte[] arrayOfByte1 = ByteUtils.intToBytes(this.serial);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte[(i++)] = this.kind;
    arrayOfByte[(i++)] = this.version;
    arrayOfByte1 = ByteUtils.shortToBytes(this.port);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    // Advances by a fixed 2 for the port, so with a four-byte serial the address starts at byte 8
    // and ends at byte 11.
    i += 2;
    arrayOfByte1 = ByteUtils.intToBytes(this.address);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;

    return arrayOfByte;
  }
}
