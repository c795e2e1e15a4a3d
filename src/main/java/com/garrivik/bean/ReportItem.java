/*
 * Serializable row of a Report: an int type plus name, result, abnormal, reference and unit, all
 * strings.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class ReportItem implements Serializable {
	private int type;
	private String name;
	private String result;
	/**
	 * abnormal and reference are stored as given; nothing here compares result against reference
	 * or derives abnormal from it.
	 */
	private String abnormal;
	private String reference;
	private String unit;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getAbnormal() {
		return abnormal;
	}

	public void setAbnormal(String abnormal) {
		this.abnormal = abnormal;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
