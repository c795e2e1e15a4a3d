/*
 * Serializable holder for one chat message, with one field per column that MessageDB writes. uid,
 * sid and mid together identify the row that MessageDB.update rewrites, while the other fields
 * carry sender details, content, file details, time, state and direction.
 * MessageDB.toContentValues reads every getter here, so a new field is not stored until it is
 * added there too.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class MsgItem implements Serializable {
	private String mid;
	private String uid;
	private String sid;
	private String sender;
	private String name;
	private String img;
	/**
	 * type is an int that reads as 0 until set.
	 */
	private int type;
	private String msg;
	private String extra;
	private String fileUrl;
	private String fileName;
	private String filePath;
	/**
	 * fileSize and time are longs, matching the integer columns MessageDB stores them in.
	 */
	private long fileSize;
	private long time;
	/**
	 * state holds one of the MessageDB state codes and defaults to 0 until setState is called.
	 */
	private int state;
	/**
	 * income is written to the database as 1 for true and 0 for false.
	 */
	private boolean income;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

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

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isIncome() {
		return income;
	}

	public void setIncome(boolean income) {
		this.income = income;
	}
}
