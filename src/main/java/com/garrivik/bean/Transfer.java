/*
 * Serializable holder for user_id, name, img, content and end_time, all plain strings.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class Transfer implements Serializable {
	private String user_id;
	private String name;
	private String img;
	private String content;
	/**
	 * end_time is text and is never parsed into a date here; the accessors keep the snake_case
	 * field names.
	 */
	private String end_time;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
}
