// Stand-in for the Baidu location SDK: receives the position reports of LocationClient.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
