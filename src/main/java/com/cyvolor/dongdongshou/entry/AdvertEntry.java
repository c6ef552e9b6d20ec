/*
 * Holds one home-page advert's image URL; with no setter or constructor, imgUrl stays null unless
 * set by reflection.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 首页广告
 */
public class AdvertEntry {
	private String imgUrl;

	public String getImgUrl() { return imgUrl; }
}
