/*
 * Sends sign-in, registration, password and host-management requests for an AuthView and passes
 * each reply back to it. Each action that calls the API first checks wiflyhome.isOnFetWifi(). It
 * then fills the shared user field from AppUtils when needed, builds a JSON body with
 * AuthRequestBuilder and sends the body's string form through ApiClient on an RxJava io thread.
 * Replies are observed on the Android main thread and handed to view.handleResult with a fixed
 * integer tag for each operation, so the view can tell which request a Result answers. Transport
 * errors mostly become a Toast through showError, and login details, cookie and login status are
 * kept as AppUtils entries.
 */
package net.cytania.signin.auth;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.cytania.signin.util.ApiClient;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.model.Result;
import net.cytania.signin.model.User;
import net.cytania.smarthome.R;
import net.cytania.smarthome.wiflyhome;

public class AuthPresenter implements AuthPresenter2 {
	net.cytania.signin.view.AuthView view;
	String installId;
	/**
	 * Shared by every action. login reloads it from storage on each call and register replaces it.
	 * Most other actions load it only while it is still null, so a user built or loaded by an
	 * earlier call is reused.
	 */
	User user;
	/**
	 * Used for string resources and Toasts. showError is reached from subscribers that observe on
	 * the main thread, so showing the Toast there is allowed.
	 */
	Context context;

	public AuthPresenter(net.cytania.signin.view.AuthView view, Context ctx) {
		this.view = view;
		// Read once here and returned by getInstallId. AuthRequestBuilder reads
		// AppUtils.getInstallId() again for every request body.
		this.installId = AppUtils.getInstallId();
		this.context = ctx;
	}

	private User loadUser() {
		return AppUtils.loadUser();
	}

	/**
	 * Turns an error message into one of three localized messages shown as a long Toast. It
	 * returns without showing anything for a null message and for the exact message "toCopy ==
	 * null".
	 */
	private void showError(String msg) {
		if (msg == null)
			return;
		if (msg.equals("toCopy == null"))
			return;
		int id;
		// The checks are case-sensitive and run in order, so the InstID test wins when both
		// substrings appear. For example, "Unable to resolve host" selects
		// txt_server_api_failed_2, any message containing "InstId" selects _1, and anything else
		// selects the generic text.
		if (msg.indexOf("InstID") >= 0 || msg.indexOf("InstId") >= 0)
			id = R.string.txt_server_api_failed_1;
		else if (msg.indexOf("Unable to resolve") >= 0)
			id = R.string.txt_server_api_failed_2;
		else
			id = R.string.txt_server_api_failed;
		String text = context.getResources().getString(id);
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void persistUser() {
		// Saves whatever user currently holds, which may be a user loaded, built or changed by an
		// earlier call.
		AppUtils.saveUser(user);
	}

	@Override
	public String getInstallId() {
		return installId;
	}

	@Override
	public void onStatus(int visibility) {
		view.showProgress(visibility);
	}

	@Override
	public void savePhone(String phone) {
		AppUtils.putString("LOGIN_PHONE", phone);
	}

	@Override
	public void saveCountryCode(String code) {
		AppUtils.putString("LOGIN_COUNTRYCODE", code);
	}

	@Override
	public void savePassword(String passwd) {
		AppUtils.putString("LOGIN_PASSWORD", passwd);
	}

	@Override
	public void saveCookie(String cookie) {
		AppUtils.putString("LOGIN_COOKIE", cookie);
	}

	@Override
	public void login(String phone, String passwd) {
		Log.d(this.getClass().getCanonicalName(), "doLoginV2: ....................");
		// Returns without calling the view, so the caller gets neither a result nor a toast. Every
		// API-calling action below does the same.
		if (wiflyhome.isOnFetWifi())
			return;
		// Unlike the other actions, login always reloads the stored user, so an in-memory user
		// from an earlier call is replaced.
		user = loadUser();
		int rc = validateLogin(phone, passwd);
		if (rc < 0) {
			// A validation failure is reported with the same tag 4 as a server reply, carrying the
			// negative code as its ret, so the view handles both in one branch.
			view.handleResult(4, new Result(rc, null));
			return;
		}

		// When nothing is stored, a new user is made from the install id, phone and password.
		// Otherwise the stored user is updated in place, and its role is set to "member" on every
		// login.
		if (user == null)
			user = new User(installId, phone, passwd);
		else {
			user.setMobile(phone);
			user.setPasswd(passwd);
			user.setRole("member");
		}

		// buildLogin reads mobile and password from user, so the updates above must come first. A
		// reply not received within 10 seconds ends in onError instead of onNext. If that error
		// carries no message, showError shows nothing.
		ApiClient.getService().login(new AuthRequestBuilder(user).buildLogin().toString())
				.timeout(10L, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						view.handleResult(4, r);
					}
				});

	}

	@Override
	public void queryPrivilege(String type, String did) {
		Log.d(this.getClass().getCanonicalName(), "doQueryPrivilege: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().queryPrivilege(new AuthRequestBuilder(user).buildQueryPrivilege(type, did).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d(this.getClass().getCanonicalName(),
								"onNext() called with: r = [" + r + "]");
						// Privilege query results use tag 14.
						view.handleResult(14, r);
					}
				});
	}

	@Override
	public void getAuthedUser(String type, String did) {
		Log.d(this.getClass().getCanonicalName(), "doGetAuthedUser: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().getAuthedUser(new AuthRequestBuilder(user).buildGetAuthedUser(type, did).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d("doGetAuthedUser", "onNext() called with: r = [" + r + "]");
						// Authorized-user lookups use tag 20.
						view.handleResult(20, r);
					}
				});
	}

	@Override
	public void logout() {
		// Only writes status -2 through saveLoginStatus. The user field and the stored phone,
		// password and cookie are left as they are.
		saveLoginStatus(-2);
	}

	@Override
	public void register(String mobile, String fullname, String passwd, String confirmpw,
	                     String email, String address, String cc, String token) {
		// Validation runs before the Wi-Fi check. When that check returns early, the computed code
		// is dropped and nothing reaches the view.
		int rc = validateRegistration(mobile, fullname, passwd, confirmpw, email);
		if (wiflyhome.isOnFetWifi())
			return;

		if (rc < 0) {
			// Reports -1, -3, -4 or -8 from validateRegistration under tag 1, the same tag as the
			// server reply.
			view.handleResult(1, new Result(rc, null));
			return;
		}
		// Registration always builds a fresh user that replaces any loaded one. buildRegister
		// sends only its email, password, full name, mobile, country code and address.
		user = new User(getInstallId(), email,
				fullname, cc, passwd, mobile, address, token, "member");

		// Registration allows 20 seconds; the other requests with a timeout allow 10.
		ApiClient.getService().register(new AuthRequestBuilder(user).buildRegister().toString())
				.timeout(20L, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						view.handleResult(1, r);
					}
				});
	}

	@Override
	public void resetPassword(String mobile) {
		Log.d(this.getClass().getCanonicalName(), "doResetPassword: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().resetPassword(new AuthRequestBuilder(user).buildResetPassword(mobile).toString())
				.timeout(10L, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						// Saves the current user before the view sees the reply, whatever ret the
						// reply carries.
						persistUser();
						view.handleResult(12, r);
					}
				});
	}

	@Override
	public void completeVerification(String resetMode, String cc, String token) {
		// Makes no network request and skips the Wi-Fi check. It saves the user, loaded if needed,
		// and reports ret 0 with "OK" under tag 6 synchronously.
		if (user == null)
			user = loadUser();
		AppUtils.saveUser(user);
		view.handleResult(6, new Result(0, "OK"));
	}

	@Override
	public void refreshCookie() {
		Log.d(this.getClass().getCanonicalName(), "doRefreshCookie: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().refreshCookie(new AuthRequestBuilder(user).buildRefreshCookie().toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d(this.getClass().getCanonicalName(),
								"onNext() called with: r = [" + r + "]");
						// Cookie refresh replies use tag 5.
						view.handleResult(5, r);
					}
				});

	}

	@Override
	public void requestPushStatus(String did) {
		Log.d(this.getClass().getCanonicalName(), "doRequestPushStatus: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().requestPushStatus(new AuthRequestBuilder(user).buildPushStatus(did).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d(this.getClass().getCanonicalName(),
								"onNext() called with: r = [" + r + "]");
						// Push status replies use tag 13.
						view.handleResult(13, r);
					}
				});
	}

	@Override
	public void requestSendVerification() {
		Log.d(this.getClass().getCanonicalName(), "doRequestSendVerification: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().requestSendVerification(new AuthRequestBuilder(user).buildSendVerification().toString())
				.timeout(10L, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable t) {
						showError(t.getMessage());
					}

					@Override
					public void onNext(Result r) {
						// Stamps the reply with caller 5 before passing it on under tag 7.
						r.setCaller(5);
						view.handleResult(7, r);
					}
				});
	}

	/**
	 * Returns the first failing rule: -1 for a phone that is empty or under 10 characters, -3 for
	 * an empty password, otherwise 0. For example, "12345" gives -1, and "0123456789" with an
	 * empty password gives -3.
	 */
	public int validateLogin(String phone, String passwd) {
		if (AppUtils.isEmpty(phone) || phone.length() < 10) {
			return -1;
		}
		if (AppUtils.isEmpty(passwd)) {
			return -3;
		}
		return 0;
	}

	@Override
	public void editHost(String type, String did, String name, String passwd, int channel) {
		Log.d("AuthPresenterImpl", "doEditHost: ................ did=" + did
				+ "/name=" + name);
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().editHost(new AuthRequestBuilder(user)
				.buildEditHost(type, did, name, passwd, channel).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable r) {
						Log.d("doEditHost", "onError() called with: e ");
						showError(r.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d("doEditHost", "onNext() called with: r = [" + r + "]");
						// Edit results use tag 16.
						view.handleResult(16, r);
					}
				});
	}

	@Override
	public void addHost(String type, String did, String name, String passwd, int channel) {
		Log.d(this.getClass().getCanonicalName(), "doNewHost: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().newHost(new AuthRequestBuilder(user)
				.buildNewHost(type, did, name, passwd, channel).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable r) {
						showError(r.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d("doNewHost", "onNext() called with: r = [" + r + "]");
						// Stamps the reply with caller 6 and delivers it under tag 8.
						r.setCaller(6);
						view.handleResult(8, r);
					}
				});
	}

	@Override
	public void saveLoginStatus(int status) {
		// Stores the status as an int under "LOGIN_STATUS"; logout writes -2 here.
		AppUtils.putInt("LOGIN_STATUS", status);
	}

	@Override
	public void grantUser(String passwd, String mobile, String type, String did, int privilege) {
		Log.d(this.getClass().getCanonicalName(), "doGrantUser: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		// Sends the passwd argument, not the user's stored password.
		ApiClient.getService().grantUser(new AuthRequestBuilder(user).buildGrantUser(mobile, type, did, privilege, passwd).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable r) {
						showError(r.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d("doGrantUser", "onNext() called with: r = [" + r + "]");
						// Grant results use tag 21.
						view.handleResult(21, r);
					}
				});
	}

	@Override
	public void getHost() {
		Log.d(this.getClass().getCanonicalName(), "doGetHost: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().getHost(new AuthRequestBuilder(user).buildGetHost().toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// Unlike the other actions, getHost never shows a toast. A failure becomes
						// a Result with ret -99 under tag 15, the same tag as a reply, so the view
						// gets an answer unless the Wi-Fi check returned early.
						Result r = new Result();
						r.setRet(-99);
						view.handleResult(15, r);
					}

					@Override
					public void onNext(Result r) {
						Log.d(this.getClass().getCanonicalName(),
								"onNext() called with: r = [" + r + "]");
						view.handleResult(15, r);
					}
				});
	}

	@Override
	public void newIdle(String type, String did) {
		Log.d(this.getClass().getCanonicalName(), "doNewIdle: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().newIdle(new AuthRequestBuilder(user).buildNewIdle(type, did).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d(this.getClass().getCanonicalName(),
								"onNext() called with: r = [" + r + "]");
						// New-idle results use tag 11.
						view.handleResult(11, r);
					}
				});

	}

	@Override
	public void discardHost(String type, String did) {
		Log.d("AuthPresenterImpl", "doDiscardHost: ................ did=" + did);
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().discardHost(new AuthRequestBuilder(user).buildDiscardHost(type, did).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable r) {
						Log.d("AuthPresenterImpl", "doDiscardHost onError() called with: e ");
						showError(r.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d("AuthPresenterImpl",
								"doDiscardHost.onNext() called with: r = [" + r + "]");
						// Discard results use tag 18.
						view.handleResult(18, r);
					}
				});
	}

	/**
	 * The checks run in order and the first failure wins. For example, password "abc" with
	 * confirmation "abd" returns -4 even if the e-mail is malformed, because -8 is checked last.
	 */
	public int validateRegistration(String mobile, String fullname, String passwd,
	                                String confirmpw, String email) {
		if (AppUtils.isEmpty(mobile) || mobile.length() < 10) {
			return -1;
		}
		if (AppUtils.isEmpty(passwd)) {
			return -3;
		}

		if (!passwd.equals(confirmpw)) {
			return -4;
		}
		// the e-mail is optional, but must be valid when given
		if (!AppUtils.isEmpty(email)) {
			if (!AppUtils.isEmail(email)) {
				return -8;
			}
		}
		return 0;
	}

	@Override
	public void delHost(String type, String did) {
		Log.d("AuthPresenterImpl", "doDelHost: ................ did=" + did);
		if (wiflyhome.isOnFetWifi())
			return;
		if (user == null)
			user = loadUser();

		ApiClient.getService().delHost(new AuthRequestBuilder(user).buildDelHost(type, did).toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable r) {
						Log.d("AuthPresenterImpl", "doDelHost onError() called with: e ");
						showError(r.getMessage());
					}

					@Override
					public void onNext(Result r) {
						Log.d("AuthPresenterImpl",
								"doDelHost.onNext() called with: r = [" + r + "]");
						// Delete results use tag 19.
						view.handleResult(19, r);
					}
				});
	}

	@Override
	public void registerVerify(String credential, String token) {
		Log.d(this.getClass().getCanonicalName(), "doRegisterVerify: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		// An empty credential is reported as -6 under tag 2 before any user is loaded or any
		// request is sent.
		if (AppUtils.isEmpty(credential)) {
			view.handleResult(2, new Result(-6, null));
			return;
		}
		if (user == null)
			user = loadUser();

		ApiClient.getService().registerVerify(new AuthRequestBuilder(user).buildVerifyCode(credential, token).toString())
				.timeout(10L, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						view.handleResult(2, r);
					}
				});
	}

	@Override
	public void changePassword(String oldPasswd, final String newPasswd, String confirmpw) {
		Log.d(this.getClass().getCanonicalName(), "doChangePassword: ....................");
		if (wiflyhome.isOnFetWifi())
			return;
		// The local checks report -3 for an empty new password and -4 for a mismatched
		// confirmation, both under tag 22. The old password is not checked here.
		if (AppUtils.isEmpty(newPasswd)) {
			view.handleResult(22, new Result(-3, null));
			return;
		}
		if (!newPasswd.equals(confirmpw)) {
			view.handleResult(22, new Result(-4, null));
			return;
		}
		if (user == null)
			user = loadUser();

		ApiClient.getService().changePassword(new AuthRequestBuilder(user)
				.buildChangePassword(oldPasswd, newPasswd).toString())
				.timeout(10L, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showError(e.getMessage());
					}

					@Override
					public void onNext(Result r) {
						// Only a reply that AppUtils.isSuccess accepts updates the stored
						// "LOGIN_PASSWORD" and, when a user is held, the user's password and its
						// saved copy. The view gets tag 22 in every case.
						if (AppUtils.isSuccess(r.getRet())) {
							savePassword(newPasswd);
							if (user != null) {
								user.setPasswd(newPasswd);
								persistUser();
							}
						}
						view.handleResult(22, r);
					}
				});
	}
}
