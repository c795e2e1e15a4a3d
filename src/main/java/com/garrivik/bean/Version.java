/*
 * Holds one version description: an int versionCode, the versionName, versiondescribed,
 * downloadServer and apkFile strings, and a force_update flag.
 */
package com.garrivik.bean;

public class Version {
	/**
	 * versionCode is an int, so two versions compare numerically, unlike versionName, which is
	 * text.
	 */
	private int versionCode;
	private String versionName;
	private String versiondescribed;
	private String downloadServer;
	private String apkFile;
	/**
	 * force_update defaults to false until set; its getter is named getForce_update rather than
	 * isForce_update.
	 */
	private boolean force_update;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersiondescribed() {
		return versiondescribed;
	}

	public void setVersiondescribed(String versiondescribed) {
		this.versiondescribed = versiondescribed;
	}

	public String getDownloadServer() {
		return downloadServer;
	}

	public void setDownloadServer(String downloadServer) {
		this.downloadServer = downloadServer;
	}

	public String getApkFile() {
		return apkFile;
	}

	public void setApkFile(String apkFile) {
		this.apkFile = apkFile;
	}

	public boolean getForce_update() {
		return force_update;
	}

	public void setForce_update(boolean force_update) {
		this.force_update = force_update;
	}
}
