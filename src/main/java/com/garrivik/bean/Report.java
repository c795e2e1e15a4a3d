/*
 * Serializable report made of a name, a summary and a list of ReportItem rows. The list stays null
 * until setList and is returned exactly as stored.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.List;

public class Report implements Serializable {
	private String name;
	private String summary;
	private List<ReportItem> list;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public List<ReportItem> getList() {
		return list;
	}

	public void setList(List<ReportItem> list) {
		this.list = list;
	}
}
