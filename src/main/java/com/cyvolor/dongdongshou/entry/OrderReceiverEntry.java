/*
 * Pairs an order with the couriers who took it; staffs starts as an empty ArrayList, so a freshly
 * built entry returns an empty list rather than null.
 */
package com.cyvolor.dongdongshou.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 订单及其接单人
 */
public class OrderReceiverEntry implements Serializable {
	private OrderEntry order;
	private List<CourierEntry> staffs = new ArrayList<CourierEntry>();

	public OrderEntry getOrder() { return order; }
	public List<CourierEntry> getStaffs() { return staffs; }
}
