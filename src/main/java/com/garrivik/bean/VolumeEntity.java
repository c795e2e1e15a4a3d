/*
 * Mutable holder for one item's volume value, text, draw flag and two int slots, with no logic
 * beyond getters and setters.
 */
package com.garrivik.bean;

import com.garrivik.medicalcircle.br.R;

public class VolumeEntity {
	private int mVolumeValue =1;
	private String prText;
	private boolean isDrawVol;
	private int bgNum;
	/**
	 * Starts as the vol_del1 drawable resource id.
	 */
	private int iBpNum =R.drawable.vol_del1;

	public int getBgNum() {
		return bgNum;
	}

	public void setBgNum(int bgNum) {
		this.bgNum = bgNum;
	}

	public int getiBpNum() {
		return iBpNum;
	}

	public void setiBpNum(int iBpNum) {
		this.iBpNum = iBpNum;
	}

	public boolean isDrawVol() {
		return isDrawVol;
	}

	public void setDrawVol(boolean isDrawVol) {
		this.isDrawVol = isDrawVol;
	}



	/**
	 * Alias of getBgNum and setBgNum; both pairs read and write the same bgNum field.
	 */
	public int getBackgroud() {
		return bgNum;
	}
	public void setBackgroud(int backgroud) {
		this.bgNum = backgroud;
	}
	public String getPrText() {
		return prText;
	}
	public void setPrText(String prText) {
		this.prText = prText;
	}
	public int getmVolumeValue() {
		return mVolumeValue;
	}
	public void setmVolumeValue(int mVolumeValue) {
		this.mVolumeValue = mVolumeValue;
	}
}
