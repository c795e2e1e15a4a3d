package com.garrivik.bean;

import java.io.Serializable;

/**
 * Holds one attachment's type, URL, name and size. It is Serializable, so it can travel in an
 * Intent or Bundle, and MedicalRecordAdapter reads its name for the icon and label.
 */
public class Attachment implements Serializable {
	private int type;
	private String url;
	private String name;
	private long size;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
