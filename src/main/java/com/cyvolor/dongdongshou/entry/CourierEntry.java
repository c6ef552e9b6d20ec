/*
 * A courier who took an order, wrapping a Driver with a name, head image, registerDate and the
 * driver's Admin account. Both classes are Serializable because Driver holds an Admin and the
 * outer entry sits in the staffs list of the Serializable OrderReceiverEntry.
 */
package com.cyvolor.dongdongshou.entry;

import java.io.Serializable;

/**
 * 接单的快递员（staffs 中的一项）
 */
public class CourierEntry implements Serializable {
	private Driver driver;

	public Driver getDriver() { return driver; }

	public static class Driver implements Serializable {
		private String driverName;
		private String headImg;
		private long registerDate;
		private Admin account;

		public String getDriverName() { return driverName; }
		public String getHeadImg() { return headImg; }
		public long getRegisterDate() { return registerDate; }
		public Admin getAccount() { return account; }
	}
}
