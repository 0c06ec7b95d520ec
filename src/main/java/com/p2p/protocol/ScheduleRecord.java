/*
 * Decodes a schedule record from a buffer at an offset into mode, flags, an interval, three slot
 * ints, enabled and priority bytes, three offset ints and two trailing bytes. The default
 * constructor leaves every field zero.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class ScheduleRecord
{
  public int[] slots = new int[3];
  public byte enabled = 0;
  public byte priority = 0;
  public int[] offsets = new int[3];
  public byte reserved = 0;
  public byte status = 0;

  public byte mode = 0;
  public byte flags = 0;
  public short interval = 0;

  public ScheduleRecord()
  {
    reset();
  }

  private void reset()
  {
    for (int i = 0; i < 3; i++)
    {
      this.slots[i] = 0;
      this.offsets[i] = 0;
    }
  }

  /**
   * Reads 34 bytes from paramInt: mode +0, flags +1, interval +2..+3, slots +4..+15, enabled +16,
   * priority +17, two skipped bytes +18..+19, offsets +20..+31, reserved +32 and status +33.
   */
  public ScheduleRecord(byte[] paramArrayOfByte, int paramInt)
  {
    reset();
    if (paramArrayOfByte == null)
      return;

    this.mode = paramArrayOfByte[paramInt];
    paramInt++;
    this.flags = paramArrayOfByte[paramInt];
    paramInt++;
    this.interval = ByteUtils.readShortAt(paramArrayOfByte, paramInt);
    paramInt += 2;
    for (int i = 0; i < 3; i++)
    {
      this.slots[i] = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
      paramInt += 4;
    }
    this.enabled = paramArrayOfByte[paramInt];
    paramInt++;
    this.priority = paramArrayOfByte[paramInt];
    paramInt++;
    paramInt += 2;
    for (int j = 0; j < 3; j++)
    {
      this.offsets[j] = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
      paramInt += 4;
    }
    this.reserved = paramArrayOfByte[paramInt];
    paramInt++;
    this.status = paramArrayOfByte[paramInt];
  }
}
