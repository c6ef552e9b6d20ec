// Stand-in for the Baidu location SDK: the options are accepted; the stand-in device ignores them.
package com.baidu.location;

public class LocationClientOption {
	/**
	 * Only Battery_Saving exists here; the real enum also has other modes.
	 */
	public enum LocationMode {
		Battery_Saving
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
