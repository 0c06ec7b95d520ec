/*
 * Decodes a 264-byte email-settings reply into server, port, SSL flag, user, password and
 * receiver. setData slices fixed fields from offset and turns each text field into a string
 * through bytesToString.
 */
package com.p2p.pppp_api;

import net.cytania.smarthome.ByteUtils;

public class Ex_IOCTRLGetEmailResp {
	public static final int LEN_HEAD = 264;
	
	String smtp_svr = "";        					//64 
    int smtp_port = 25;	    						//4   
    byte bSSL = 0;	                				//1 
    
    String username = "";        					//80 
    String password = "";        					//32 
    String receiver_email = "";    					//80 
    
    /**
     * Scans at most length bytes from offset and stops at the first zero byte, so a field without
     * a zero uses all length bytes and a leading zero gives an empty string; the platform default
     * charset is used.
     */
    public static String bytesToString(byte[] data, int offset, int length){
    	int index = offset;
    	while (index < offset + length && data[index] != '\0') {
    		index++;
    	}
    	
    	return (index == offset) ? "" : new String(data, offset, index - offset);
    }
    
	private void reset() {
		this.smtp_svr = "";
	    this.smtp_port = 25;
	    this.bSSL = 0;
	    this.username = "";
	    this.password = "";
	    this.receiver_email = "";
	}
	
	public String getEmailSvr() {
		return smtp_svr;
	}
	
	public int getEmailSvrPort() {
		return smtp_port;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getRecverMail() {
		return receiver_email;
	}
	
	public String getUsername() {
		return username;
	}

	public boolean isSSL() {
		return bSSL != 0;
	}
	
	public void setData(byte[] pData, int offset) {
		if (pData == null || pData.length < LEN_HEAD) {
			reset();
			return;
		}
		
		this.smtp_svr = Ex_IOCTRLGetEmailResp.bytesToString(pData, offset, 64);
	    this.smtp_port = ByteUtils.readIntAt(pData, offset + 64);
	    this.bSSL = pData[offset + 64 + 4];
	    // The user field starts at 72, four bytes past the SSL flag, which matches the layout
	    // Ex_IOCTRLSetEmailReq writes.
	    this.username = Ex_IOCTRLGetEmailResp.bytesToString(pData, offset + 64+4+4, 80);
	    this.password = Ex_IOCTRLGetEmailResp.bytesToString(pData, offset + 64+4+4+80, 32);
	    this.receiver_email = Ex_IOCTRLGetEmailResp.bytesToString(pData, offset + 64+4+4+80+32, 80);
	}
}
