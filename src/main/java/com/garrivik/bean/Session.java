/*
 * Serializable summary of one conversation: uid and sid, an int type, name, img, the latest msg
 * with its long time, an unread count and an int top, all set and read unchanged.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class Session implements Serializable {
	private String uid;
	/**
	 * sid is the same kind of conversation key that MsgItem carries and MessageDB matches on.
	 */
	private String sid;
	private int type;
	private String name;
	private String img;
	private String msg;
	private long time;
	/**
	 * unread and top default to 0 and are stored exactly as given; nothing here stops unread from
	 * going negative.
	 */
	private int unread;
	private int top;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}
}
