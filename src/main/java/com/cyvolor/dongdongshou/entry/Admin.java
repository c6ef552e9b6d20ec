/*
 * Serializable account record with an id, account name and role type; it is Serializable so it can
 * be serialized along with the orders and couriers that hold it.
 */
package com.cyvolor.dongdongshou.entry;

import java.io.Serializable;

/**
 * 账号（站点、接单人、快递员的账号）
 */
public class Admin implements Serializable {
	private String id;
	private String account;
	private String roleType;

	public String getId() { return id; }
	public String getAccount() { return account; }
	public String getRoleType() { return roleType; }
}
