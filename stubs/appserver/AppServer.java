/*
 * Stand-in for the app's server: the sign-in API (/auth/*), the install, push
 * and alarm-history calls (/app/*) and the SMS-alarm activation
 * (/appEnableAppSetting.php, /appEnableAppCheck.php: a GET whose V is the
 * message sealed with the shared key, answered with a plain number), as a
 * small HTTP server on loopback. Users, cookies, hosts (cameras), push
 * subscriptions and each device's alarm records live in memory. Verification
 * codes and reset passwords go to an in-memory SMS outbox and to the log, as
 * an SMS gateway would send them. Start it with AppServer.start(port) (port 0 takes
 * a free port) or run main with the port as its argument.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	static class Account {
		String password, fullname, email, code, token;
		boolean verified;
		final Map<String, JSONObject> hosts = new LinkedHashMap<>();
	}

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, JSONObject> installs = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> cookies = new HashMap<>();
	private final Map<String, Integer> pushes = new HashMap<>();
	private final Map<String, String> outbox = new HashMap<>();
	private final Map<String, List<JSONObject>> alarms = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	/** The key the app seals the SMS-activation message with. */
	private static final String SMS_KEY = "REPLACE_WITH_KEY";

	private AppServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static AppServer start(int port) throws IOException {
		return new AppServer(port);
	}

	public static void main(String[] args) throws IOException {
		AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
		System.out.println("app server stand-in at " + server.url());
	}

	public String url() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The last SMS that the server sent to a mobile number, or null. */
	public synchronized String lastSms(String mobile) {
		return outbox.get(mobile);
	}

	/** Registers an installation, as /app/install does, and returns its id. */
	public synchronized String install() {
		String id = hex();
		installs.put(id, new JSONObject());
		return id;
	}

	/** Adds a verified account, as one signed up on another phone. */
	public synchronized void addAccount(String mobile, String password) {
		Account account = new Account();
		account.password = password;
		account.verified = true;
		accounts.put(mobile, account);
	}

	/** Signs an account in, as the login call does, and returns its cookie. */
	public synchronized String signIn(String mobile) {
		return newCookie(mobile);
	}

	/** Adds a camera to an account, as another phone of the account would. */
	public synchronized void addHost(String mobile, String did, String name, String password, int privilege)
			throws JSONException {
		accounts.get(mobile).hosts.put(did, new JSONObject().put("hostID", did).put("hostName", name)
				.put("hostPassword", password).put("privilege", privilege));
	}

	public synchronized void removeHost(String mobile, String did) {
		accounts.get(mobile).hosts.remove(did);
	}

	/** Keeps an alarm record of a device, as the device's push would (time in seconds since 1970). */
	public synchronized void addAlarm(String did, long time, int type, String name, String viewUrl, String reason)
			throws JSONException {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		alarms.computeIfAbsent(did, d -> new ArrayList<>()).add(new JSONObject().put("seconds", time)
				.put("time", utc.format(new Date(time * 1000))).put("type", type).put("name", name)
				.put("viewURL", viewUrl).put("reason", reason));
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith(".php")) {
			String sealed = exchange.getRequestURI().getRawQuery().replaceFirst("^V=", "");
			String result;
			synchronized (this) {
				result = smsActivation(exchange.getRequestURI().getPath(), URLDecoder.decode(sealed, "UTF-8"));
			}
			byte[] body = result.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			return;
		}
		JSONObject reply;
		int status = 200;
		try {
			JSONObject request = new JSONObject(read(exchange.getRequestBody()));
			System.out.println("app server: " + exchange.getRequestURI().getPath() + " " + request);
			synchronized (this) {
				reply = answer(exchange.getRequestURI().getPath(), request);
			}
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			reply = null;
		}
		if (reply == null)
			status = 404;
		byte[] body = (reply == null ? "{}" : reply.toString()).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			data.write(buf, 0, n);
		return data.toString("UTF-8");
	}

	private static JSONObject ret(int ret, String msg) throws JSONException {
		JSONObject o = new JSONObject().put("ret", ret);
		return msg == null ? o : o.put("msg", msg);
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(random.nextInt(10));
		return s.toString();
	}

	private String hex() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private void sms(String mobile, String text) {
		outbox.put(mobile, text);
		System.out.println("SMS to " + mobile + ": " + text);
	}

	private String newCookie(String mobile) {
		String cookie = hex();
		cookies.put(cookie, mobile);
		return cookie;
	}

	private JSONObject answer(String path, JSONObject q) throws JSONException {
		if (path.equals("/app/install"))
			return ret(0, null).put("InstID", install());
		if (!installs.containsKey(q.optString("InstID")))
			return ret(-1, "Unknown InstID");
		String mobile = q.optString("mobile");
		Account account = accounts.get(mobile);
		String cookieOwner = cookies.get(q.optString("cookie"));
		Account signedIn = cookieOwner == null ? null : accounts.get(cookieOwner);
		String did = q.optString("hostID");
		switch (path) {
		case "/app/subPush":
			pushes.put(q.optString("DID") + "/" + q.optString("InstID"), q.optInt("pushType"));
			return ret(0, null);
		case "/app/getAlarm":
			JSONArray found = new JSONArray();
			for (JSONObject alarm : alarms.getOrDefault(q.optString("DID"), new ArrayList<>())) {
				long time = alarm.getLong("seconds");
				if (time >= Long.parseLong(q.optString("durStart", "0")) && time <= Long.parseLong(q.optString("durEnd", "0")))
					found.put(alarm);
			}
			return ret(0, null).put("alarms", found);
		case "/auth/register":
			if (account != null && account.verified)
				return ret(-1, "Mobile has been registered");
			account = new Account();
			account.password = q.optString("password");
			account.fullname = q.optString("fullname");
			account.email = q.optString("email");
			accounts.put(mobile, account);
			return sendCode(mobile, account);
		case "/auth/requestSendVerification":
			if (account == null)
				return ret(-1, "Mobile is not registered");
			return sendCode(mobile, account).put("ret", 0);
		case "/auth/registerVerify":
			if (account == null || !q.optString("code").equals(account.code)
					|| (!q.optString("token").isEmpty() && !q.optString("token").equals(account.token)))
				return ret(-1, "Wrong verification code");
			account.verified = true;
			account.code = null;
			return ret(0, null).put("cookie", newCookie(mobile));
		case "/auth/login":
			if (account == null || !account.password.equals(q.optString("password")))
				return ret(-1, "Wrong mobile number or password");
			if (!account.verified)
				return ret(-2, "Mobile is not verified");
			return hosts(ret(0, null).put("cookie", newCookie(mobile)), account);
		case "/auth/resetPassword":
			if (account == null)
				return ret(-1, "Mobile is not registered");
			account.password = digits(8);
			sms(mobile, "Your new password is " + account.password);
			return ret(0, "A new password has been sent to " + mobile);
		}
		if (signedIn == null)
			return ret(path.equals("/auth/newHost") ? -2000 : -1, "Cookie is invalid");
		switch (path) {
		case "/auth/refreshCookie":
			cookies.remove(q.optString("cookie"));
			return ret(0, null).put("cookie", newCookie(cookieOwner));
		case "/auth/getHost":
			return hosts(ret(0, null), signedIn);
		case "/auth/newHost":
		case "/auth/editHost":
			signedIn.hosts.put(did, new JSONObject().put("hostID", did).put("hostName", q.optString("hostName"))
					.put("hostPassword", q.optString("hostPassword")).put("privilege", 0));
			return ret(path.equals("/auth/newHost") ? 1 : 0, null);
		case "/auth/newIdle":
			signedIn.hosts.remove(did);
			return ret(0, null);
		case "/auth/requestPushStatus":
			Integer push = pushes.get(q.optString("DID") + "/" + q.optString("InstID"));
			return ret(0, null).put("pushStatus", push == null ? 0 : push);
		case "/auth/changePassword":
			if (!signedIn.password.equals(q.optString("password")))
				return ret(-1, "Wrong password");
			signedIn.password = q.optString("newPassword");
			return ret(0, null);
		}
		return null;
	}

	/**
	 * Opens "$MM/dd,mobile,DID,HH:mm:ss" (send a code to the mobile for a camera some account holds)
	 * or "$MM/dd,DID,code,HH:mm:ss" (check it): "1" done, "0" refused, "-1" unreadable.
	 */
	private String smsActivation(String path, String sealed) {
		String[] fields;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(SMS_KEY.getBytes("UTF-8"), 16), "AES"));
			fields = new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), "UTF-8").substring(1).split(",");
		} catch (Exception e) {
			return "-1";
		}
		if (fields.length != 4)
			return "-1";
		if (path.equals("/appEnableAppSetting.php")) {
			boolean held = false;
			for (Account account : accounts.values())
				held |= account.hosts.containsKey(fields[2]);
			if (!held)
				return "0";
			String code = digits(6);
			smsCodes.put(fields[2], code);
			sms(fields[1], "Your verification code is " + code);
			return "1";
		}
		if (!fields[2].equals(smsCodes.get(fields[1])))
			return "0";
		smsCodes.remove(fields[1]);
		return "1";
	}

	private JSONObject sendCode(String mobile, Account account) throws JSONException {
		account.code = digits(6);
		account.token = hex();
		sms(mobile, "Your verification code is " + account.code);
		return ret(0, null).put("token", account.token);
	}

	private static JSONObject hosts(JSONObject reply, Account account) throws JSONException {
		return reply.put("ipcams", new JSONArray(account.hosts.values()));
	}
}
