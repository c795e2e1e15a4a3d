/*
 * Serializable holder for one contact record covering profile, work, health, membership and group
 * details, all set one field at a time. Because the class is Serializable, the whole object with
 * every field travels in one piece, for example inside a Bundle. Setters store each value exactly
 * as given, with no validation, trimming or conversion between types.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class Contact implements Serializable {
	private String id;
	/**
	 * type is an int that reads as 0 until setType is called.
	 */
	private int type;
	private String name;
	private String img;
	private String mobile;
	private String gender;
	/**
	 * birthday is kept as text and is never parsed into a date here.
	 */
	private String birthday;
	private String workplace;
	private String department;
	private String position;
	private String introduce;
	private String service;
	private String profession;
	private String qualification;
	/**
	 * review is an int counter-style value that defaults to 0.
	 */
	private int review;
	private String grade;
	private String address;
	private String blood;
	/**
	 * height, weight and maxWeight are strings, so no unit conversion or numeric comparison
	 * happens in this class.
	 */
	private String height;
	private String weight;
	private String maxWeight;
	private String personalHistory;
	/**
	 * The vip fields, including vipStart and vipEnd, are all stored as text; nothing here checks
	 * that the end comes after the start.
	 */
	private String vipEvery;
	private String vipWeek;
	private String vipMonth;
	private String vipHalf;
	private String vipYear;
	private String vipPlus;
	private String vipStart;
	private String vipEnd;
	/**
	 * groupId, groupName and groupImg are three independent strings; setting one does not touch
	 * the others.
	 */
	private String groupId;
	private String groupName;
	private String groupImg;
	/**
	 * friend and admin are primitive booleans, so they read as false until explicitly set to true.
	 */
	private boolean friend;
	private boolean admin;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getWorkplace() {
		return workplace;
	}

	public void setWorkplace(String workplace) {
		this.workplace = workplace;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public void setQualification(String qualification) {
		this.qualification = qualification;
	}

	public void setReview(int review) {
		this.review = review;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBlood(String blood) {
		this.blood = blood;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public void setMaxWeight(String maxWeight) {
		this.maxWeight = maxWeight;
	}

	public void setPersonalHistory(String personalHistory) {
		this.personalHistory = personalHistory;
	}

	public void setVipEvery(String vipEvery) {
		this.vipEvery = vipEvery;
	}

	public void setVipWeek(String vipWeek) {
		this.vipWeek = vipWeek;
	}

	public void setVipMonth(String vipMonth) {
		this.vipMonth = vipMonth;
	}

	public void setVipHalf(String vipHalf) {
		this.vipHalf = vipHalf;
	}

	public void setVipYear(String vipYear) {
		this.vipYear = vipYear;
	}

	public void setVipPlus(String vipPlus) {
		this.vipPlus = vipPlus;
	}

	public void setVipStart(String vipStart) {
		this.vipStart = vipStart;
	}

	public void setVipEnd(String vipEnd) {
		this.vipEnd = vipEnd;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroupImg(String groupImg) {
		this.groupImg = groupImg;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
