// Stand-in for the Baidu map SDK: receives reverse geocoding results of GeoCoder.
package com.baidu.mapapi.search.geocode;

/**
 * Only the reverse callback exists here; the real listener also has onGetGeoCodeResult.
 */
public interface OnGetGeoCoderResultListener {
	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
