package net.cytania.signin.auth;

/** The sign-in presenter that the screens talk to. */
public interface AuthPresenter2 {
	void persistUser();

	String getInstallId();

	void onStatus(int visibility);

	void savePhone(String phone);

	void saveCountryCode(String code);

	void savePassword(String passwd);

	void saveCookie(String cookie);

	void login(String phone, String passwd);

	void queryPrivilege(String type, String did);

	void getAuthedUser(String type, String did);

	void logout();

	void register(String mobile, String fullname, String passwd, String confirmpw,
			String email, String address, String cc, String token);

	void resetPassword(String mobile);

	void completeVerification(String resetMode, String cc, String token);

	void refreshCookie();

	void requestPushStatus(String did);

	void requestSendVerification();

	void editHost(String type, String did, String name, String passwd, int channel);

	void addHost(String type, String did, String name, String passwd, int channel);

	void saveLoginStatus(int status);

	void grantUser(String passwd, String mobile, String type, String did, int privilege);

	void getHost();

	void newIdle(String type, String did);

	void discardHost(String type, String did);

	void delHost(String type, String did);

	void registerVerify(String credential, String token);

	void changePassword(String oldPasswd, String newPasswd, String confirmpw);
}
