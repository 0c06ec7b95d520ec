package net.cytania.smarthome;

import com.decoder.util.AESCodec;
import com.p2p.pppp_api.PPPP_APIs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera's side of the P2P link in tests: puts the device on line in the
 * P2P stand-in, queues the packets the device sends, and reads back the
 * commands the app wrote, in the camera's wire format (a 4-byte stream head,
 * then a 16-byte head that is AES-encrypted with the session key once the
 * device has accepted the password, then the payload scrambled with the xor
 * key of the head).
 */
class TestCamera {
	static class Command {
		final int type;
		final byte[] data;

		Command(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	final String did;
	final String password;
	final byte[] nonce = "0123456789abcdef".getBytes();
	final byte[] sessionKey = "fedcba9876543210".getBytes();
	int handle = -1;
	private int readPos = 0;

	TestCamera(String did, String password, int mode) {
		this.did = did;
		this.password = password;
		PPPP_APIs.addDevice(did, mode);
	}

	boolean connected() {
		handle = PPPP_APIs.sessionOf(did);
		return handle >= 0;
	}

	/** The auth challenge the device sends when the app connects. */
	void sendChallenge() {
		send(2, 1, concat(authHead(1, 16), nonce));
	}

	/** The app's answer to the challenge (command 2) is the nonce encrypted with the camera password. */
	boolean answerIsRight(byte[] answer) {
		return Arrays.equals(aes(nonce, password.getBytes()), Arrays.copyOf(answer, 16));
	}

	void acceptAuth() {
		send(2, 1, concat(authHead(3, 16), aes(sessionKey, password.getBytes())));
	}

	void refuseAuth() {
		send(2, 1, authHead(4, 0));
	}

	/** An IOCTRL reply of the device (channel 2). */
	void reply(int type, byte[] payload) {
		byte[] head = new byte[16];
		head[0] = (byte) type;
		head[1] = (byte) (type >> 8);
		head[2] = (byte) payload.length;
		head[3] = (byte) (payload.length >> 8);
		head[4] = 0x5a;
		send(2, 4, concat(encrypt(head), xor(payload, head[4])));
	}

	/** A video frame (H.264 for the app) on the live (1) or playback (3) channel. */
	void sendVideo(int channel, boolean keyFrame, byte[] frame) {
		byte[] head = new byte[16];
		head[0] = 3;
		head[2] = (byte) (keyFrame ? 0 : 1);
		head[4] = 0x33;
		head[5] = 2;
		System.arraycopy(ByteUtils.intToBytes(frame.length), 0, head, 8, 4);
		send(channel, 2, concat(encrypt(head), xor(frame, head[4])));
	}

	/** Every command the app has written on channel 2 so far. */
	List<Command> commands() {
		return parse(PPPP_APIs.written(handle, 2), 16);
	}

	/** The last command of a type, or null. */
	Command last(int type) {
		Command found = null;
		for (Command c : commands()) {
			if (c.type == type)
				found = c;
		}
		return found;
	}

	List<Integer> types() {
		List<Integer> types = new ArrayList<>();
		for (Command c : commands())
			types.add(c.type);
		return types;
	}

	/** The commands written since the last call. */
	List<Integer> newTypes() {
		List<Integer> all = types();
		List<Integer> fresh = new ArrayList<>(all.subList(readPos, all.size()));
		readPos = all.size();
		return fresh;
	}

	/** The audio frames the app sent on channel 0 (talk). */
	List<Command> audio() {
		return parse(PPPP_APIs.written(handle, 0), 16);
	}

	private List<Command> parse(byte[] all, int headLen) {
		List<Command> list = new ArrayList<>();
		int pos = 0;
		while (pos + 4 <= all.length) {
			int size = (all[pos] & 0xff) | (all[pos + 1] & 0xff) << 8 | (all[pos + 2] & 0xff) << 16;
			int stream = all[pos + 3];
			byte[] head = Arrays.copyOfRange(all, pos + 4, pos + 4 + headLen);
			if (stream != 1)
				head = decrypt(head);
			int type = (head[0] & 0xff) | (head[1] & 0xff) << 8;
			int len = stream == 3 ? ByteUtils.readIntAt(head, 8) : (head[2] & 0xff) | (head[3] & 0xff) << 8;
			byte[] data = Arrays.copyOfRange(all, pos + 4 + headLen, pos + 4 + headLen + len);
			list.add(new Command(type, stream == 1 ? data : xor(data, head[4])));
			pos += 4 + size;
		}
		return list;
	}

	private void send(int channel, int stream, byte[] body) {
		byte[] head = ByteUtils.intToBytes(body.length);
		head[3] = (byte) stream;
		PPPP_APIs.queueRead(handle, channel, concat(head, body));
	}

	private static byte[] authHead(int type, int size) {
		byte[] head = new byte[16];
		head[0] = (byte) type;
		head[2] = (byte) size;
		return head;
	}

	private byte[] encrypt(byte[] head) {
		byte[] out = new byte[16];
		AESCodec.AES_Encrypt(128, head, 16, sessionKey, 16, out);
		return out;
	}

	private byte[] decrypt(byte[] head) {
		byte[] out = new byte[16];
		AESCodec.AES_Decrypt(128, head, 16, sessionKey, 16, out);
		return out;
	}

	private static byte[] aes(byte[] block, byte[] key) {
		byte[] out = new byte[16];
		AESCodec.AES_Encrypt(128, block, 16, key, key.length, out);
		return out;
	}

	private static byte[] xor(byte[] data, byte key) {
		byte[] out = data.clone();
		for (int i = 0; i < out.length; i++)
			out[i] ^= key;
		return out;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
