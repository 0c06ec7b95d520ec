package net.cytania.signin.model;

/** The account of this installation. */
public class User {
	private String instId;
	private String email;
	private String fullName;
	private String mobileCc;
	private String passwd;
	private String mobile;
	private String address;
	private String token;
	private String role;

	public User() {
	}

	public User(String instId, String mobile, String passwd) {
		this.instId = instId;
		this.mobile = mobile;
		this.passwd = passwd;
	}

	public User(String instId, String email, String fullName, String mobileCc, String passwd,
			String mobile, String address, String token, String role) {
		this.instId = instId;
		this.email = email;
		this.fullName = fullName;
		this.mobileCc = mobileCc;
		this.passwd = passwd;
		this.mobile = mobile;
		this.address = address;
		this.token = token;
		this.role = role;
	}

	public String getInstId() {
		return instId;
	}

	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}

	public String getMobileCc() {
		return mobileCc;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address;
	}

	public String getToken() {
		return token;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
