/*
 * Decodes a 36-byte alarm entry from a buffer at a given offset into two ints, three single-byte
 * fields, a 5-byte header and a 20-byte payload. The class has no encoder, and header and payload
 * are private, so callers reach only the scalar fields.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 报警条目结构
 */
public class AlarmEntry
{
  public int time = 0;
  public int window = 0;

  public byte kind = 0;
  public byte level = 0;
  public byte enabled = 0;
  private byte[] header = new byte[5];
  private byte[] payload = new byte[20];

  public AlarmEntry()
  {
    reset();
  }
  private void reset()
  {
    java.util.Arrays.fill(this.header, (byte)0);
    java.util.Arrays.fill(this.payload, (byte)0);
  }
  /**
   * Offsets from paramInt are time +0, window +4, kind +8, level +9, enabled +10, header +11..+15
   * and payload +16..+35.
   */
  public AlarmEntry(byte[] paramArrayOfByte, int paramInt)
  {
    int i = paramArrayOfByte.length;
    reset();
    if (paramArrayOfByte == null) {
      return;
    }
    this.time = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.window = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.kind = paramArrayOfByte[paramInt];
    paramInt++;
    this.level = paramArrayOfByte[paramInt];
    paramInt++;
    this.enabled = paramArrayOfByte[paramInt];
    paramInt++;
    System.arraycopy(paramArrayOfByte, paramInt, this.header, 0, this.header.length);
    paramInt += this.header.length;
    System.arraycopy(paramArrayOfByte, paramInt, this.payload, 0, this.payload.length);
    paramInt += this.payload.length;

  }

}
