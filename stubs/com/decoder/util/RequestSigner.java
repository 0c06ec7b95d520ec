/*
 * Stand-in for the request signer of the camera SDK's native library, which
 * can't be had: seals the SMS-activation message with the shared key
 * (AES/ECB with PKCS#5 padding through javax.crypto, the key padded with zero
 * bytes to 16) and gives it back in Base64, so that the server can open it
 * and read the phone number, DID and code.
 */
package com.decoder.util;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {
	public String sign(String key, String message) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(message.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}
}
