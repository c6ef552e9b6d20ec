/*
 * City record with a numeric catid, catname and pingyi; pingyi is the only field with a setter, so
 * it can be filled in after the other fields are loaded.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 城市
 */
public class CityEntry {
	private int catid;
	private String catname;
	private String pingyi;

	public int getCatid() { return catid; }
	public String getCatname() { return catname; }
	public String getPingyi() { return pingyi; }
	public void setPingyi(String pingyi) { this.pingyi = pingyi; }
}
