/*
 * Maps a fixed 52-byte account record to fields and back. The byte-array constructor reads serial,
 * kind, count, secret and checksum starting at an offset, and toBytes writes them in the same
 * order into a fresh, zeroed 52-byte array. The seven reserved bytes are skipped on both paths, so
 * the reserved field is never read from input and never written out.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 总长度固定为52字节
 */
public class AccountInfo
{
  public int serial = 0;
  public byte kind = 0;
  public byte[] reserved = new byte[7];
  public int count = 0;
  public byte[] secret = new byte[32];
  public int checksum = 0;
  
  public AccountInfo()
  {
    reset();
  }
  private void reset()
  {
    java.util.Arrays.fill(this.reserved, (byte)0);
    java.util.Arrays.fill(this.secret, (byte)0);
  }
  /**
   * Parses 52 bytes starting at paramInt: serial at +0, kind at +4, reserved skipped at +5..+11,
   * count at +12, secret at +16..+47 and checksum at +48..+51.
   */
  public AccountInfo(byte[] paramArrayOfByte, int paramInt)
  {
    int i = paramArrayOfByte.length;
    reset();
    if (paramArrayOfByte == null) {
      return;
    }
    this.serial = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.kind = paramArrayOfByte[paramInt];
    paramInt++;
    paramInt += this.reserved.length;
    this.count = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    System.arraycopy(paramArrayOfByte, paramInt, this.secret, 0, this.secret.length);
    paramInt += this.secret.length;
    this.checksum = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
  }

  public byte[] toBytes()
  {
    // Layout total is 4 + 1 + 7 + 4 + 32 + 4 = 52 bytes, and bytes +5..+11 stay zero.
    byte[] arrayOfByte = new byte[52];
    java.util.Arrays.fill(arrayOfByte, (byte)0);
    int i = 0;
    byte[] arrayOfByte1 = ByteUtils.intToBytes(this.serial);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte[(i++)] = this.kind;
    i += this.reserved.length;
    byte[] arrayOfByte2 = ByteUtils.intToBytes(this.count);
    System.arraycopy(arrayOfByte2, 0, arrayOfByte, i, arrayOfByte2.length);
    i += arrayOfByte2.length;
    System.arraycopy(this.secret, 0, arrayOfByte, i, this.secret.length);
    i += this.secret.length;
    byte[] arrayOfByte3 = ByteUtils.intToBytes(this.checksum);
    System.arraycopy(arrayOfByte3, 0, arrayOfByte, i, arrayOfByte3.length);
    i += arrayOfByte3.length;
    return arrayOfByte;
  }

}
