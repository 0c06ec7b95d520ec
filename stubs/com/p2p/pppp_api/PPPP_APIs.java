/*
 * Stand-in for the camera's native P2P SDK (the "WiFly_" calls of libPPPP_API),
 * which can't be had: an in-memory device link. Connecting to a device that a
 * test (or the start) has put on line returns a session handle; WiFly_Write
 * keeps what the app wrote, per handle and channel; WiFly_Read hands over the
 * bytes queued for that handle and channel, or answers the SDK's timeout (-3);
 * closing ends the session. It plays no device's part by itself: the device's
 * replies are queued with queueRead, and what the app sent is read back with
 * written. Results used by the callers: -3 timeout, -4 unknown DID,
 * -11 invalid session, -12 closed by the device, -14 closed by the app.
 */
package com.p2p.pppp_api;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PPPP_APIs {
	private static class Session {
		final String uid;
		final Map<Integer, ByteArrayOutputStream> toRead = new HashMap<>();
		final Map<Integer, ByteArrayOutputStream> written = new HashMap<>();
		int closed = 0;

		Session(String uid) {
			this.uid = uid;
		}
	}

	private static final Object lock = new Object();
	private static final Map<String, Integer> devices = new HashMap<>();
	private static final Map<Integer, Session> sessions = new HashMap<>();
	private static int nextHandle = 0;

	public static int WiFly_Initialize(byte[] initString) {
		return 0;
	}

	public static int WiFly_DeInitialize() {
		return 0;
	}

	public static int WiFly_Connect(String uid, byte enableLanSearch, int udpPort) {
		synchronized (lock) {
			if (!devices.containsKey(uid.toUpperCase())) {
				return -4;
			}
			sessions.put(nextHandle, new Session(uid.toUpperCase()));
			return nextHandle++;
		}
	}

	public static int WiFly_ConnectByServer(String uid, byte enableLanSearch, int udpPort, String server) {
		return WiFly_Connect(uid, enableLanSearch, udpPort);
	}

	public static int WiFly_Check(int handle, st_WiFly_Session info) {
		synchronized (lock) {
			Session s = sessions.get(handle);
			if (s == null) {
				return -11;
			}
			if (s.closed != 0) {
				return s.closed;
			}
			info.mode = devices.get(s.uid);
			return 0;
		}
	}

	public static int WiFly_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lock) {
			Session s = sessions.get(handle);
			if (s == null) {
				size[0] = 0;
				return -11;
			}
			ByteArrayOutputStream queue = s.toRead.computeIfAbsent((int) channel, c -> new ByteArrayOutputStream());
			while (s.closed == 0 && queue.size() < size[0]) {
				long wait = timeoutMs < 0 ? 0 : end - System.currentTimeMillis();
				if (timeoutMs >= 0 && wait <= 0) {
					break;
				}
				try {
					lock.wait(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
			int wanted = size[0];
			int n = Math.min(wanted, queue.size());
			byte[] all = queue.toByteArray();
			System.arraycopy(all, 0, buf, 0, n);
			queue.reset();
			queue.write(all, n, all.length - n);
			size[0] = n;
			if (n == wanted && n > 0) {
				return 0;
			}
			return s.closed != 0 ? s.closed : -3;
		}
	}

	public static int WiFly_Write(int handle, byte channel, byte[] data, int length) {
		synchronized (lock) {
			Session s = sessions.get(handle);
			if (s == null) {
				return -11;
			}
			if (s.closed != 0) {
				return s.closed;
			}
			s.written.computeIfAbsent((int) channel, c -> new ByteArrayOutputStream()).write(data, 0, length);
			lock.notifyAll();
			return length;
		}
	}

	public static int WiFly_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
		synchronized (lock) {
			Session s = sessions.get(handle);
			if (s == null) {
				return -11;
			}
			ByteArrayOutputStream queue = s.toRead.get((int) channel);
			writeSize[0] = 0;
			readSize[0] = queue == null ? 0 : queue.size();
			return 0;
		}
	}

	public static int WiFly_ForceClose(int handle) {
		return WiFly_Close(handle);
	}

	public static int WiFly_Close(int handle) {
		return end(handle, -14);
	}

	/* The calls below are the stand-in's own: a test or the start plays the device with them. */

	/** Puts a device on line; mode is what WiFly_Check reports (0 P2P, 1 relay). */
	public static void addDevice(String uid, int mode) {
		synchronized (lock) {
			devices.put(uid.toUpperCase(), mode);
		}
	}

	/** The handle of the open session to the device, or -1. */
	public static int sessionOf(String uid) {
		synchronized (lock) {
			for (Map.Entry<Integer, Session> e : sessions.entrySet()) {
				if (e.getValue().uid.equalsIgnoreCase(uid) && e.getValue().closed == 0) {
					return e.getKey();
				}
			}
			return -1;
		}
	}

	/** Bytes the device sends on a channel of the session. */
	public static void queueRead(int handle, int channel, byte[] data) {
		synchronized (lock) {
			Session s = sessions.get(handle);
			s.toRead.computeIfAbsent(channel, c -> new ByteArrayOutputStream()).write(data, 0, data.length);
			lock.notifyAll();
		}
	}

	/** Everything the app has written on a channel of the session so far. */
	public static byte[] written(int handle, int channel) {
		synchronized (lock) {
			Session s = sessions.get(handle);
			ByteArrayOutputStream out = s == null ? null : s.written.get(channel);
			return out == null ? new byte[0] : out.toByteArray();
		}
	}

	/** The device ends the session: reads answer -12 once the queued bytes are taken. */
	public static int closeRemote(int handle) {
		return end(handle, -12);
	}

	/** Takes every device off line and ends every session. */
	public static void reset() {
		synchronized (lock) {
			Set<Integer> handles = new HashSet<>(sessions.keySet());
			for (int h : handles) {
				end(h, -12);
			}
			devices.clear();
		}
	}

	private static int end(int handle, int code) {
		synchronized (lock) {
			Session s = sessions.get(handle);
			if (s == null) {
				return -11;
			}
			if (s.closed == 0) {
				s.closed = code;
			}
			lock.notifyAll();
			return 0;
		}
	}
}
