/*
 * Plain holder for one comment: a string id, a uid, name and img, a time string and the comment
 * text. Setters store values as given and getters return them unchanged.
 */
package com.garrivik.bean;

public class Comment {
	private String id;
	private String uid;
	private String name;
	private String img;
	/**
	 * time is a string, so sorting or formatting comments by it is not done here.
	 */
	private String time;
	private String comment;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
