/*
 * Plain stand-in for the camera SDK's native AVI writer (libAviRecord), which
 * can't be had: the frames handed in are written one after another to the
 * file, without the AVI container.
 */
package com.decoder.util;

import java.io.FileOutputStream;
import java.io.IOException;

public class AviRecord {
	private static FileOutputStream out;

	public static synchronized int AVI_open(String path, float fps, byte[] fourcc) {
		try {
			out = new FileOutputStream(path);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int AVI_write(byte[] frame, int len) {
		if (out == null) {
			return -1;
		}
		try {
			out.write(frame, 0, len);
			return len;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int AVI_close() {
		if (out == null) {
			return -1;
		}
		try {
			out.close();
		} catch (IOException e) {
			return -1;
		} finally {
			out = null;
		}
		return 0;
	}
}
