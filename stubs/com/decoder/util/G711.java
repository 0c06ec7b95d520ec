/*
 * Stand-in for the camera SDK's native G.711 codec (libG711), which can't be
 * had: G.711 A-law in plain Java, 16-bit PCM samples to one byte each.
 */
package com.decoder.util;

public class G711 {
	/** Encodes inBytes bytes of PCM (inBytes / 2 samples); returns the bytes written. */
	public static int g711_encode(short[] pcm, byte[] out, int inBytes) {
		int n = inBytes / 2;
		for (int i = 0; i < n; i++) {
			out[i] = linearToAlaw(pcm[i]);
		}
		return n;
	}

	/** Decodes len bytes; returns the bytes of PCM written (2 per sample). */
	public static int g711_decode(byte[] in, short[] out, int len) {
		for (int i = 0; i < len; i++) {
			out[i] = alawToLinear(in[i]);
		}
		return len * 2;
	}

	static byte linearToAlaw(short sample) {
		int pcm = sample;
		int sign = 0x80;
		if (pcm < 0) {
			pcm = -pcm - 1;
			sign = 0;
		}
		pcm >>= 3;
		if (pcm > 0xFFF) {
			pcm = 0xFFF;
		}
		int exponent = 0;
		for (int v = pcm >> 5; v > 0; v >>= 1) {
			exponent++;
		}
		int mantissa = exponent == 0 ? (pcm >> 1) & 0x0F : (pcm >> exponent) & 0x0F;
		return (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
	}

	static short alawToLinear(byte code) {
		int a = (code ^ 0x55) & 0xFF;
		int exponent = (a >> 4) & 0x07;
		int mantissa = a & 0x0F;
		int pcm = exponent == 0 ? (mantissa << 4) + 8 : ((mantissa << 4) + 0x108) << (exponent - 1);
		return (short) ((a & 0x80) != 0 ? pcm : -pcm);
	}
}
