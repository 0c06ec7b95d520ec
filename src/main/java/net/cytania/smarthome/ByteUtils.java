package net.cytania.smarthome;

/** Little-endian packing of the device protocol's integers and C strings. */
public class ByteUtils {
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static int readIntAt(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
				| (data[offset + 3] & 0xff) << 24;
	}

	public static int bytesToInt(byte[] data) {
		return readIntAt(data, 0);
	}

	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) value, (byte) (value >>> 8) };
	}

	public static short readShortAt(byte[] data, int offset) {
		return (short) ((data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8);
	}

	/** The text up to the first NUL byte, at most max bytes from offset. */
	public static String readCString(byte[] data, int offset, int max) {
		int end = offset;
		while (end < offset + max && end < data.length && data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset);
	}
}
