/*
 * Represents a 44-byte schedule rule record that can be parsed from a buffer at an offset and
 * written back by toBytes, both in the same field order. Four ints come first, then five single
 * bytes, a 7-byte days block and a 16-byte pin block. setPin keeps the length byte equal to the
 * number of pin bytes it stored, and getPin reads the pin back as a C string.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

/**
 * 计划规则结构，总长度为44字节
 */
public class ScheduleRule
{
  public int zoneId = 0;
  public int beginTime = 0;
  public int endTime = 0;
  public int duration = 0;

  public byte weekday = 0;
 
  /**
   * Byte 17; setPin sets it to the number of pin bytes it copied, while the parsing constructor
   * takes it from the buffer as is.
   */
  public byte length = 0;         // 标题的有效长度
  public byte index = 0;
  public byte result = 0;
  public byte mode = 0;
  
  /**
   * Bytes 21-27; the parsing constructor is the only member of this class that fills them.
   */
  private byte[] days = new byte[7];
  /**
   * Bytes 28-43, zero-padded after the stored pin.
   */
  private byte[] pin = new byte[16];

  public ScheduleRule()
  {
    reset();
  }
  private void reset()
  {
    java.util.Arrays.fill(this.days, (byte)0);
    java.util.Arrays.fill(this.pin, (byte)0);
  }

  /**
   * Reads 44 bytes from paramInt: ints at offsets 0, 4, 8 and 12, then weekday 16, length 17,
   * index 18, result 19, mode 20, days 21-27 and pin 28-43.
   */
  public ScheduleRule(byte[] paramArrayOfByte, int paramInt)
  {
    int i = paramArrayOfByte.length;
    reset();
    if (paramArrayOfByte == null) {
      return;
    }
    this.zoneId = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.beginTime = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.endTime = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.duration = ByteUtils.readIntAt(paramArrayOfByte, paramInt);
    paramInt += 4;
    this.weekday = paramArrayOfByte[paramInt];
    paramInt++;
    this.length = paramArrayOfByte[paramInt];
    paramInt++;
    this.index = paramArrayOfByte[paramInt];
    paramInt++;
    this.result = paramArrayOfByte[paramInt];
    paramInt++;
    this.mode = paramArrayOfByte[paramInt];
    paramInt++;
    System.arraycopy(paramArrayOfByte, paramInt, this.days, 0, this.days.length);
    paramInt += this.days.length;
    System.arraycopy(paramArrayOfByte, paramInt, this.pin, 0, this.pin.length);
    paramInt += this.pin.length;
  }

  /**
   * Null leaves pin and length untouched. Otherwise the field is cleared and min(n, 16) bytes are
   * copied: a 20-byte array stores 16 bytes and sets length to 16, while a 5-byte array stores 5
   * bytes with zeros after them.
   */
  public void setPin(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      return;
    }
    java.util.Arrays.fill(this.pin, (byte)0);
    this.length = (byte)Math.min(paramArrayOfByte.length, this.pin.length);
    System.arraycopy(paramArrayOfByte, 0, this.pin, 0, this.length);
  }

  public String getPin()
  {
    return ByteUtils.readCString(this.pin, 0, this.pin.length);
  }
  /**
   * Writes the constructor's field order into a zero-filled array; with four-byte ints the fields
   * fill all 44 bytes: 16 + 5 + 7 + 16.
   */
  public byte[] toBytes(){
    byte[] arrayOfByte = new byte[44];
    java.util.Arrays.fill(arrayOfByte, (byte)0);
    int i = 0;
    byte[] arrayOfByte1 = ByteUtils.intToBytes(this.zoneId);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte1 = ByteUtils.intToBytes(this.beginTime);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte1 = ByteUtils.intToBytes(this.endTime);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte1 = ByteUtils.intToBytes(this.duration);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte, i, arrayOfByte1.length);
    i += arrayOfByte1.length;
    arrayOfByte[(i++)] = this.weekday;
    arrayOfByte[(i++)] = this.length;
    arrayOfByte[(i++)] = this.index;
    arrayOfByte[(i++)] = this.result;
    arrayOfByte[(i++)] = this.mode;
    System.arraycopy(this.days, 0, arrayOfByte, i, this.days.length);
    i += this.days.length;
    System.arraycopy(this.pin, 0, arrayOfByte, i, this.pin.length);
    i += this.pin.length;
    return arrayOfByte;
  }

}
