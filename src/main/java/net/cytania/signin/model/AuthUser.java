package net.cytania.signin.model;

/** A user that the camera's owner allowed, with the access level granted. */
public class AuthUser {
	public String mobile;
	public int level;

	public AuthUser(String mobile, int level) {
		this.mobile = mobile;
		this.level = level;
	}
}
