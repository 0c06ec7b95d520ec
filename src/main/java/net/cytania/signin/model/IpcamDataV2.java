package net.cytania.signin.model;

import org.json.JSONObject;

/** One camera of the account, as the app server lists it. */
public class IpcamDataV2 {
	private final String did;
	private final String name;
	private final String pass;
	private final int privilege;

	public IpcamDataV2(JSONObject json) {
		did = json.optString("hostID");
		name = json.has("hostName") ? json.optString("hostName") : null;
		pass = json.has("hostPassword") ? json.optString("hostPassword") : null;
		privilege = json.optInt("privilege", -1);
	}

	public String getDid() {
		return did;
	}

	public String getName() {
		return name;
	}

	public String getPass() {
		return pass;
	}

	public int getPrivilege() {
		return privilege;
	}
}
