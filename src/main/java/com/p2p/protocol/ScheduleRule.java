package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 计划规则结构，总长度为44字节
 */
public class ScheduleRule
{
  public int startTime = 0;
  public int endTime = 0;
  public int period = 0;
  public int duration = 0;

  public byte weekday = 0;
 
  public byte length = 0;         // 标题的有效长度
  public byte flags = 0;
  public byte priority = 0;
  public byte mode = 0;
  
  private byte[] days = new byte[7];
  private byte[] title = new byte[16]; 				//标题

  public ScheduleRule()
  {
    reset();
  }
  private void reset()
  {
    java.util.Arrays.fill(this.days, (byte)0);
    java.util.Arrays.fill(this.title, (byte)0);
  }

  public ScheduleRule(byte[] paramArrayOfByte, int paramInt)
  {
    int i = paramArrayOfByte.length;
    reset();
    if (paramArrayOfByte == null) {
      return;
    }
    this.startTime = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.endTime = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.period = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.duration = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.weekday = paramArrayOfByte[paramInt];
    paramInt++;
    this.length = paramArrayOfByte[paramInt];
    paramInt++;
    this.flags = paramArrayOfByte[paramInt];
    paramInt++;
    this.priority = paramArrayOfByte[paramInt];
    paramInt++;
    this.mode = paramArrayOfByte[paramInt];
    paramInt++;
    System.arraycopy(paramArrayOfByte, paramInt, this.days, 0, this.days.length);
    paramInt += this.days.length;
    System.arraycopy(paramArrayOfByte, paramInt, this.title, 0, this.title.length);
    paramInt += this.title.length;
  }

  public void setTitle(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      return;
    }
    java.util.Arrays.fill(this.title, (byte)0);
    this.length = (byte)Math.min(paramArrayOfByte.length, this.title.length);
    System.arraycopy(paramArrayOfByte, 0, this.title, 0, this.length);
  }

  public String getTitle()
  {
    return ByteUtils.readCString(this.title, 0, this.title.length);
  }
  public byte[] toBytes(){
    byte[] arrayOfByte = new byte[44];
    java.util.Arrays.fill(arrayOfByte, (byte)0);
    int i = 0;
    byte[] arrayOfByte1 = ByteUtils.intToBytes(this.startTime);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte1 = ByteUtils.intToBytes(this.endTime);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte1 = ByteUtils.intToBytes(this.period);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte1 = ByteUtils.intToBytes(this.duration);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte[(i++)] = this.weekday;
    arrayOfByte[(i++)] = this.length;
    arrayOfByte[(i++)] = this.flags;
    arrayOfByte[(i++)] = this.priority;
    arrayOfByte[(i++)] = this.mode;
    System.arraycopy(this.days, 0, arrayOfByte, i, this.days.length);
    i += this.days.length;
    System.arraycopy(this.title, 0, arrayOfByte, i, this.title.length);
    i += this.title.length;
    return arrayOfByte;
  }

}
