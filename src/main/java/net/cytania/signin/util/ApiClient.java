package net.cytania.signin.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;

import net.cytania.mqtt.Constants;
import net.cytania.signin.model.Result;
import net.cytania.smarthome.wiflyhome;

import org.json.JSONObject;

/** The app server's sign-in API: each call POSTs a JSON body to /auth/{call}. */
public class ApiClient {
	private static final Service service = new Service();

	public static Service getService() {
		return service;
	}

	public static class Service {
		public Observable<Result> login(String body) { return call("login", body); }
		public Observable<Result> register(String body) { return call("register", body); }
		public Observable<Result> registerVerify(String body) { return call("registerVerify", body); }
		public Observable<Result> requestSendVerification(String body) { return call("requestSendVerification", body); }
		public Observable<Result> resetPassword(String body) { return call("resetPassword", body); }
		public Observable<Result> refreshCookie(String body) { return call("refreshCookie", body); }
		public Observable<Result> getHost(String body) { return call("getHost", body); }
		public Observable<Result> newHost(String body) { return call("newHost", body); }
		public Observable<Result> editHost(String body) { return call("editHost", body); }
		public Observable<Result> newIdle(String body) { return call("newIdle", body); }
		public Observable<Result> queryPrivilege(String body) { return call("queryPrivilege", body); }
		public Observable<Result> discardHost(String body) { return call("discardHost", body); }
		public Observable<Result> delHost(String body) { return call("delHost", body); }
		public Observable<Result> getAuthedUser(String body) { return call("getAuthedUser", body); }
		public Observable<Result> grantUser(String body) { return call("grantUser", body); }
		public Observable<Result> requestPushStatus(String body) { return call("requestPushStatus", body); }
		public Observable<Result> changePassword(String body) { return call("changePassword", body); }

		private Observable<Result> call(final String name, final String body) {
			return Observable.fromCallable(() -> post(name, body));
		}
	}

	static Result post(String name, String body) throws Exception {
		String base = "CN".equals(wiflyhome.countryCode) ? Constants.apiUrlCn : Constants.apiUrl;
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/auth/" + name).openConnection();
		try {
			connection.setConnectTimeout(Constants.timeout);
			connection.setReadTimeout(Constants.timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					reply.write(buf, 0, n);
			}
			return new Result(new JSONObject(reply.toString("UTF-8")));
		} finally {
			connection.disconnect();
		}
	}
}
