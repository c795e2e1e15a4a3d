/*
 * Groups a list of KSClassification entries under an int id and a name.
 */
package com.garrivik.bean;

import java.util.List;

public class DoctorKS {
	private int id;
	private String name;
	/**
	 * list is null until setList is called; getList returns the stored list itself.
	 */
	private List<KSClassification> list;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<KSClassification> getList() {
		return list;
	}

	public void setList(List<KSClassification> list) {
		this.list = list;
	}
}
