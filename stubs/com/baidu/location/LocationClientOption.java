// Stand-in for the Baidu location SDK's LocationClientOption: how LocationClient looks for a fix.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	// Android's fixes are WGS84 whatever is asked for here.
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	// Every start/requestLocation delivers one fix.
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
