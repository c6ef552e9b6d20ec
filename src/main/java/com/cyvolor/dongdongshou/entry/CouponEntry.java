/*
 * A user's coupon: the used flag sits on the wrapper, while the nested Coupon holds the id, money
 * amount, overdue flag and overdueDate. Callers therefore read coupon state from both levels, and
 * both expose getters only.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 用户的优惠券；used 为 true 表示可以使用
 */
public class CouponEntry {
	private boolean used;
	private Coupon coupon;

	public boolean isUsed() { return used; }
	public Coupon getCoupon() { return coupon; }

	public static class Coupon {
		private String id;
		private double money;
		private boolean overdue;
		private long overdueDate;

		public String getId() { return id; }
		public double getMoney() { return money; }
		public boolean isOverdue() { return overdue; }
		public long getOverdueDate() { return overdueDate; }
	}
}
