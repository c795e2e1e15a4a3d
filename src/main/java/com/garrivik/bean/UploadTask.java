/*
 * Serializable pairing of a MsgItem with its Session and two long counters, totalSize and
 * sendSize.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class UploadTask implements Serializable {
	private MsgItem msgItem;
	private Session session;
	private long totalSize;
	/**
	 * sendSize is replaced on each setSendSize call, not added to, so callers pass the running
	 * total.
	 */
	private long sendSize;

	public MsgItem getMsgItem() {
		return msgItem;
	}

	public void setMsgItem(MsgItem msgItem) {
		this.msgItem = msgItem;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getSendSize() {
		return sendSize;
	}

	public void setSendSize(long sendSize) {
		this.sendSize = sendSize;
	}
}
