/*
 * Holds one order: a string id, the ysId, ysName and ysImg values, int state and type, start and
 * end times, price, duration, an order time and an fc_id, all stored as given.
 */
package com.garrivik.bean;

public class Order {
	private String id;
	private String ysId;
	private String ysName;
	private String ysImg;
	/**
	 * state and type are ints that read as 0 until set.
	 */
	private int state;
	private String startTime;
	private String endTime;
	/**
	 * price and duration are text and are never parsed here, so values such as a decimal price
	 * keep their exact string form.
	 */
	private String price;
	private String duration;
	private int type;
	private String time;
	private String fc_id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setYsId(String ysId) {
		this.ysId = ysId;
	}

	public String getYsName() {
		return ysName;
	}

	public void setYsName(String ysName) {
		this.ysName = ysName;
	}

	public String getYsImg() {
		return ysImg;
	}

	public void setYsImg(String ysImg) {
		this.ysImg = ysImg;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setFc_id(String fc_id) {
		this.fc_id = fc_id;
	}
}
