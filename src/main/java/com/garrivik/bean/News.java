/*
 * Holds one news entry: an int id and text fields for title, content, imageAddress, link and time,
 * each stored as given.
 */
package com.garrivik.bean;

public class News {
	private int id;
	private String title;
	private String content;
	private String imageAddress;
	private String link;
	/**
	 * time is kept as a string, so news items are not sorted or compared by it here.
	 */
	private String time;

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageAddress() {
		return imageAddress;
	}

	public void setImageAddress(String imageAddress) {
		this.imageAddress = imageAddress;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
