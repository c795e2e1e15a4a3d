/*
 * Serializable holder for a time string, content text, and lists of image strings and attachments.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Performance implements Serializable {
	private String time;
	private String content;
	/**
	 * Both lists start empty and their getters return the live lists, so callers fill them in
	 * place.
	 */
	private ArrayList<String> imgs = new ArrayList<String>();
	private List<Attachment> attachments = new ArrayList<Attachment>();

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<String> getImgs() {
		return imgs;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
