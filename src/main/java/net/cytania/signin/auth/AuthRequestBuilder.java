/*
 * Builds the JSON request bodies that AuthPresenter sends, one method per endpoint. Every body
 * starts with InstID from AppUtils.getInstallId(). The register, login, password-reset,
 * code-verify and send-verification bodies identify the account by mobile number. The other bodies
 * instead carry the cookie returned by AppUtils.getCookie() at build time. A JSONException is
 * printed, and the partly filled object is still returned, so callers always get a body to send.
 */
package net.cytania.signin.auth;

import net.cytania.signin.util.AppUtils;
import net.cytania.signin.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequestBuilder {

    /**
     * Account fields are read from it only by buildRegister, buildLogin, buildVerifyCode and
     * buildSendVerification. The other builders take their values from their arguments and
     * AppUtils.
     */
    User user;

    /**
     * Starts from an empty User, so any user fields a builder reads come from User's own defaults.
     */
    public AuthRequestBuilder() {
        user = new User();
    }

    public AuthRequestBuilder(User user) {
        this.user = user;
    }

    /**
     * Android's JSONObject.put drops the key when the value is null, so a null email or address is
     * left out of the body rather than sent as null.
     */
    JSONObject buildRegister() {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId());
            json.put("email", user.getEmail());
            json.put("password", user.getPasswd());
            json.put("fullname", user.getFullName());
            json.put("mobile", user.getMobile());
            json.put("mobileCC", user.getMobileCc());
            json.put("address", user.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Takes the mobile number as an argument rather than from user, so a reset can be built before
     * any user is stored.
     */
    JSONObject buildResetPassword(String mobile) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId());
            json.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The code and token come from the arguments and the mobile number comes from user, so user
     * must already hold the number being verified.
     */
    JSONObject buildVerifyCode(String passCode, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("mobile", user.getMobile())
                    .put("code", passCode)
                    .put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The target account goes under "toMobile", and privilege is sent as a JSON number. The
     * password is the passwd argument, not a user field.
     */
    JSONObject buildGrantUser(String mobile, String type, String did, int privilege, String passwd) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("password", passwd)
                    .put("hostType", type)
                    .put("hostID", did)
                    .put("toMobile", mobile)
                    .put("privilege", privilege);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Has the same keys as buildEditHost, so only the endpoint it is sent to tells a new host from
     * an edited one. Channel is sent as a number.
     */
    JSONObject buildNewHost(String type, String did, String name, String passwd, int channel) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("hostType", type)
                    .put("hostID", did)
                    .put("hostName", name)
                    .put("hostPassword", passwd)
                    .put("hostChannel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * AuthPresenter.login sets the mobile number and password on user just before calling this.
     */
    JSONObject buildLogin() {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId());
            json.put("mobile", user.getMobile());
            json.put("password", user.getPasswd());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The device id goes under "DID", while the host requests use "hostID".
     */
    JSONObject buildPushStatus(String did) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("DID", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Uses the same four keys as buildQueryPrivilege, buildDiscardHost, buildDelHost and
     * buildGetAuthedUser, so the endpoint decides the operation.
     */
    JSONObject buildNewIdle(String type, String did) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("hostType", type)
                    .put("hostID", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildEditHost(String type, String did, String name, String passwd, int channel) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("hostType", type)
                    .put("hostID", did)
                    .put("hostName", name)
                    .put("hostPassword", passwd)
                    .put("hostChannel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildSendVerification() {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId());
            json.put("mobile", user.getMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildQueryPrivilege(String type, String did) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("hostType", type)
                    .put("hostID", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends only the install id and the current cookie. Any new cookie in the reply is handled by
     * whoever receives the Result.
     */
    JSONObject buildRefreshCookie() {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildDiscardHost(String type, String did) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("hostType", type)
                    .put("hostID", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildGetHost() {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildDelHost(String type, String did) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("hostType", type)
                    .put("hostID", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The old password goes under "password", the same key login uses, and the new one under
     * "newPassword".
     */
    JSONObject buildChangePassword(String oldPasswd, String newPasswd) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("password", oldPasswd)
                    .put("newPassword", newPasswd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildGetAuthedUser(String type, String did) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AppUtils.getInstallId())
                    .put("cookie", AppUtils.getCookie())
                    .put("hostType", type)
                    .put("hostID", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
