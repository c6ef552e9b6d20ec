// Stand-in for the Baidu map SDK: place details (never produced by the stand-in).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
