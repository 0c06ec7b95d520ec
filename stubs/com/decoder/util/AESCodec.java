/*
 * Stand-in for the camera SDK's native AES codec (libAESCodec), which can't be
 * had: one 16-byte block in ECB mode through javax.crypto. Keys shorter than
 * 16 bytes (the camera password) are padded with zero bytes.
 */
package com.decoder.util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCodec {
	public static int AES_Init() {
		return 0;
	}

	public static int AES_Deinit() {
		return 0;
	}

	public static int AES_Encrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return run(Cipher.ENCRYPT_MODE, bits, in, inLen, key, keyLen, out);
	}

	public static int AES_Decrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return run(Cipher.DECRYPT_MODE, bits, in, inLen, key, keyLen, out);
	}

	private static int run(int mode, int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		if (inLen <= 0 || inLen % 16 != 0 || key == null || keyLen <= 0) {
			return -1;
		}
		try {
			byte[] k = Arrays.copyOf(key, bits / 8);
			if (keyLen < k.length) {
				Arrays.fill(k, keyLen, k.length, (byte) 0);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, "AES"));
			return cipher.doFinal(in, 0, inLen, out, 0);
		} catch (Exception e) {
			return -1;
		}
	}
}
