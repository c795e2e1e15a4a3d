/*
 * Holds one entry with fc_id, userId, name, img, state, content and contentHint, all strings with
 * plain getters and setters.
 */
package com.garrivik.bean;

public class Similar {
	private String fc_id;
	private String userId;
	private String name;
	private String img;
	/**
	 * state is a string here, unlike the int state fields of Order and MsgItem, so values are
	 * compared as text.
	 */
	private String state;
	private String content;
	/**
	 * contentHint is stored separately from content and must be set on its own.
	 */
	private String contentHint;

	public String getFc_id() {
		return fc_id;
	}

	public void setFc_id(String fc_id) {
		this.fc_id = fc_id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentHint() {
		return contentHint;
	}

	public void setContentHint(String contentHint) {
		this.contentHint = contentHint;
	}
}
