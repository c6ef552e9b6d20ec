/*
 * Courier location with an account id and coordinates; the private fields have no accessors, so
 * only reflection can reach them.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 周围快递员的位置
 */
public class LocationEntry {
	private String accountId;
	private double latitude;
	private double longitude;
}
