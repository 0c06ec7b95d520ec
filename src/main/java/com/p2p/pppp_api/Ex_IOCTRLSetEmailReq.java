/*
 * Collects email settings through setters and serialises them with getBytes into a 264-byte
 * request at fixed offsets, which Ex_IOCTRLGetEmailResp reads back. Setters ignore null strings
 * and keep the previous value, which starts empty.
 */
package com.p2p.pppp_api;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

	public class Ex_IOCTRLSetEmailReq {
		public static final int LEN_HEAD = 264;
		
		String smtp_svr = "";        					//64 0-63
	    int smtp_port = 25;	    						//4  64-67
	    byte bSSL = 0;	                				//1  68
	    String username = "";					//80 72-151 
	    String password = "";   				//32 152-183
	    String receiver_email = "";			//80 184-263
	    
	    public byte[] getBytes() {
			byte[] bytes = new byte[LEN_HEAD];
			Arrays.fill(bytes, (byte) 0);

			byte[] response = smtp_svr.getBytes();
			// Each text field copies at most its size minus one, so its last byte stays zero as a
			// terminator; the length is counted in default-charset bytes, not characters.
			System.arraycopy(response, 0, bytes, 0, (response.length > 63) ? 63 : response.length);
			System.arraycopy(ByteUtils.intToBytes(smtp_port), 0, bytes, 64, 4);
			// Bytes 69 to 71 stay zero as padding before the user field at 72.
			bytes[68] = bSSL;
			
			response = username.getBytes();
			System.arraycopy(response, 0, bytes, 72, (response.length > 79) ? 79 : response.length);
			response = password.getBytes();
			System.arraycopy(response, 0, bytes, 72+80, (response.length > 31) ? 31 : response.length);
			response = receiver_email.getBytes();
			System.arraycopy(response, 0, bytes, 72+80+32, (response.length > 79) ? 79 : response.length);

			return bytes;
		}
		
		public void setSmtpSvr(String smtp_svr, int smtp_port) {
			if (smtp_svr != null) {
				this.smtp_svr = smtp_svr;
			}
			
			this.smtp_port = smtp_port;
		}
		
		public void setSSL(boolean bSSL) {
			this.bSSL = (bSSL) ? (byte)1 : (byte)0;
		}
		
		public void setUserPwd(String user, String pwd) {
			if (user != null) {
				this.username = user;
			}
			
			if (pwd != null) {
				this.password = pwd;
			}
		}

		public void setReceiver(String receiver) {
			if (receiver != null) {
				this.receiver_email = receiver;
			}
		}
	}
