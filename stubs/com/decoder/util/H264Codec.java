/*
 * Plain stand-in for the camera SDK's native H.264 decoder (libH264Android),
 * which can't be had: each frame handed in is taken whole and comes out as a
 * blank 640x480 RGB565 picture.
 */
package com.decoder.util;

import java.util.Arrays;

public class H264Codec {
	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;

	public static int InitCodec(byte type, int[] handle) {
		handle[0] = 0;
		return 0;
	}

	public static int UninitCodec(int handle) {
		return 0;
	}

	/** Returns the bytes taken; opt[0] > 0 when a picture came out, opt[2] and opt[3] its size. */
	public static int H264Decode(int handle, byte[] outRGB565, byte[] in, int len, int[] opt) {
		if (len <= 0) {
			opt[0] = 0;
			return -1;
		}
		Arrays.fill(outRGB565, 0, WIDTH * HEIGHT * 2, (byte) 0);
		opt[0] = 1;
		opt[2] = WIDTH;
		opt[3] = HEIGHT;
		return len;
	}
}
