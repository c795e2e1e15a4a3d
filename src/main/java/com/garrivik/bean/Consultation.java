/*
 * Serializable holder for one consultation: an int id and state, plus name, img, department,
 * content and a time string, stored as given.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class Consultation implements Serializable {
	/**
	 * id is an int here, while ConsultItem carries its id as a string.
	 */
	private int id;
	private String name;
	private String img;
	private String department;
	private String content;
	private String time;
	/**
	 * state is a plain int that reads as 0 until set; no range is enforced.
	 */
	private int state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
