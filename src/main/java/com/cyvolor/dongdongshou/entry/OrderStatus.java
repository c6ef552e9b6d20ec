/*
 * String constants naming order states, each value equal to its field name. MyOrderListAdapter
 * matches a status against them with equals, so a status string must match exactly, including
 * case, or its label stays blank.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 订单状态
 */
public class OrderStatus {
	public static final String ORDER_REQUESTED = "ORDER_REQUESTED";
	public static final String WAIT_FOR_CHOICE = "WAIT_FOR_CHOICE";
	public static final String WAIT_FOR_PAY = "WAIT_FOR_PAY";
	public static final String ORDER_PAIED = "ORDER_PAIED";
	public static final String ORDER_PICK_UP = "ORDER_PICK_UP";
	public static final String ORDER_ACCOMPLISHED = "ORDER_ACCOMPLISHED";
	public static final String ORDER_OVERDUE = "ORDER_OVERDUE";
	public static final String ORDER_BEEN_CANCELED = "ORDER_BEEN_CANCELED";
}
