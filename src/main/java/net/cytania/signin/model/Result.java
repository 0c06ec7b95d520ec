package net.cytania.signin.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app server's answer to a sign-in call; caller is set by the app. */
public class Result {
	private int ret;
	private String msg;
	private String cookie;
	private String token;
	private IpcamDataV2[] ipcams;
	private int pushStatus;
	private int caller;

	public Result() {
	}

	public Result(int ret, String msg) {
		this.ret = ret;
		this.msg = msg;
	}

	public Result(JSONObject json) {
		ret = json.optInt("ret", -1);
		msg = json.has("msg") ? json.optString("msg") : null;
		cookie = json.has("cookie") ? json.optString("cookie") : null;
		token = json.has("token") ? json.optString("token") : null;
		pushStatus = json.optInt("pushStatus");
		JSONArray list = json.optJSONArray("ipcams");
		if (list != null) {
			ipcams = new IpcamDataV2[list.length()];
			for (int i = 0; i < list.length(); i++)
				ipcams[i] = new IpcamDataV2(list.optJSONObject(i));
		}
	}

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public String getMsg() {
		return msg;
	}

	public String getCookie() {
		return cookie;
	}

	public String getToken() {
		return token;
	}

	public IpcamDataV2[] getIpcams() {
		return ipcams;
	}

	public int getPushStatus() {
		return pushStatus;
	}

	public int getCaller() {
		return caller;
	}

	public void setCaller(int caller) {
		this.caller = caller;
	}

	@Override
	public String toString() {
		return "Result{ret=" + ret + ", msg=" + msg + ", caller=" + caller + "}";
	}
}
