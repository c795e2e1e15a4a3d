/*
 * Pairs a drug name with a dosage string, both stored and returned unchanged.
 */
package com.garrivik.bean;

public class Drugs {
	private String name;
	private String dosage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDosage() {
		return dosage;
	}

	public void setDosage(String dosage) {
		this.dosage = dosage;
	}
}
