/*
 * City that has a site, holding a name and a string cityid, both read-only through getters.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 有站点的城市（assets/city.json）
 */
public class SiteCityEntry {
	private String city;
	private String cityid;

	public String getCity() { return city; }
	public String getCityid() { return cityid; }
}
