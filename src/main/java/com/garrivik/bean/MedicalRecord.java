/*
 * Serializable holder for one medical record: ids and display fields for the user and writer, a
 * time string, content, an int type, idcard, reportId, and two lists of images and attachments.
 * Unlike the scalar fields, the two lists are never replaced; they start empty and are filled
 * through the lists their getters return.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MedicalRecord implements Serializable {
	private String id;
	private String userId;
	private String userName;
	private String userImg;
	private String writerId;
	private String writerName;
	private String writerImg;
	private String time;
	private String content;
	private int type;
	private String idcard;
	private String reportId;
	/**
	 * Created eagerly, so getImgs never returns null; the getter hands out this same list, and
	 * adding to it changes the record.
	 */
	private ArrayList<String> imgs = new ArrayList<String>();
	/**
	 * Same as imgs; serializing the record also serializes this list, which succeeds only if every
	 * Attachment in it is itself serializable.
	 */
	private List<Attachment> attachments = new ArrayList<Attachment>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public void setWriterId(String writerId) {
		this.writerId = writerId;
	}

	public void setWriterName(String writerName) {
		this.writerName = writerName;
	}

	public void setWriterImg(String writerImg) {
		this.writerImg = writerImg;
	}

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

	public void setType(int type) {
		this.type = type;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public ArrayList<String> getImgs() {
		return imgs;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
