/*
 * Holds one consultation thread as ConsultDB reads and writes it. uid, type and id together select
 * the row; recent, time and unread are the stored contents.
 */
package com.garrivik.bean;

public class ConsultItem {
	private String uid;
	private String id;
	private int type;
	private int unread;
	/**
	 * time is a long, and ConsultDB.getRecent sorts on it, so the largest value counts as the
	 * latest thread.
	 */
	private long time;
	private String recent;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getRecent() {
		return recent;
	}

	public void setRecent(String recent) {
		this.recent = recent;
	}
}
