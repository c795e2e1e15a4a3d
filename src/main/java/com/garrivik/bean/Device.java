/*
 * Holds one device's address and integer type code, the row shape DeviceDB stores and reads.
 */
package com.garrivik.bean;

public class Device {
	String addr;
	int deviceType;


	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
}
