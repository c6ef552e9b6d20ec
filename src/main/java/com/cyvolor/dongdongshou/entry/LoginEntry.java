/*
 * Process-wide holder for the logged-in user's session: the login flag, access token, identity,
 * passwords, role, verification and freeze state, site account and last known location. Instance()
 * lazily creates the single object under the class lock. Every other member is a plain getter or
 * setter, so the object is mutable state shared by any caller. Nothing here persists it, so it
 * starts empty in each new process.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 当前登录用户（进程内单例）
 */
public class LoginEntry {
	private static LoginEntry instance;

	/**
	 * login starts false and latitude and longitude start at 0.0 until a setter runs, so a 0,0
	 * location can mean that no position has been stored yet.
	 */
	private boolean login;
	private String access_token;
	private String id;
	private String account;
	private String password;
	private String payPassword;
	private String roleType;
	private String headImg;
	private String verifyStatus;
	private boolean freeze;
	private String siteAccount;
	private double latitude;
	private double longitude;
	private String locCity;

	/**
	 * Being synchronized, two threads calling at once still receive the same object; the setters
	 * below carry no locking of their own.
	 */
	public static synchronized LoginEntry Instance() {
		if (instance == null) {
			instance = new LoginEntry();
		}
		return instance;
	}

	public boolean isLogin() { return login; }
	public void setLogin(boolean login) { this.login = login; }
	public String getAccess_token() { return access_token; }
	public void setAccess_token(String access_token) { this.access_token = access_token; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getPayPassword() { return payPassword; }
	public void setPayPassword(String payPassword) { this.payPassword = payPassword; }
	public String getRoleType() { return roleType; }
	public void setRoleType(String roleType) { this.roleType = roleType; }
	public String getHeadImg() { return headImg; }
	public void setHeadImg(String headImg) { this.headImg = headImg; }
	public String getVerifyStatus() { return verifyStatus; }
	public void setVerifyStatus(String verifyStatus) { this.verifyStatus = verifyStatus; }
	public boolean isFreeze() { return freeze; }
	public void setFreeze(boolean freeze) { this.freeze = freeze; }
	public String getSiteAccount() { return siteAccount; }
	public void setSiteAccount(String siteAccount) { this.siteAccount = siteAccount; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getLocCity() { return locCity; }
	public void setLocCity(String locCity) { this.locCity = locCity; }
}
