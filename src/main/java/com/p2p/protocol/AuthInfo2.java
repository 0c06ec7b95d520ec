package com.p2p.protocol;

import java.util.Arrays;

public class AuthInfo2 {
   private byte[] userName = new byte[24];
   private byte authType = 0;
   private byte authFlags = 0;
   private byte[] password = new byte[28];
   private byte[] token = new byte[10];

   public AuthInfo2() {
      this.resetFields();
   }

   private void resetFields() {
      Arrays.fill(this.userName, (byte)0);
      Arrays.fill(this.password, (byte)0);
      Arrays.fill(this.token, (byte)0);
   }

   public void setAuthType(byte type) {
      this.authType = type;
   }

   public void setUserName(String name) {
      Arrays.fill(this.userName, (byte)0);
      if (name != null) {
         byte[] bytes = name.getBytes();
         int length = bytes.length;
         int count = length > this.userName.length ? this.userName.length : length;
         System.arraycopy(bytes, 0, this.userName, 0, count);
      }

   }

   public byte[] toBytes() {
      byte[] buffer = new byte[68];
      Arrays.fill(buffer, (byte)0);
      int pos = 0;
      System.arraycopy(this.userName, 0, buffer, pos, this.userName.length);
      pos += this.userName.length;
      buffer[pos] = this.authType;
      ++pos;
      buffer[pos] = this.authFlags;
      ++pos;
      System.arraycopy(this.password, 0, buffer, pos, this.password.length);
      pos += this.password.length;
      return buffer;
   }

   public void setAuthFlags(byte flags) {
      this.authFlags = flags;
   }

   public void setPassword(String value) {
      Arrays.fill(this.password, (byte)0);
      if (value != null) {
         byte[] bytes = value.getBytes();
         int length = bytes.length;
         int count = length > this.password.length ? this.password.length : length;
         System.arraycopy(bytes, 0, this.password, 0, count);
      }

   }
}
