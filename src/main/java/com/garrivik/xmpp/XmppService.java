package com.garrivik.xmpp;

import com.garrivik.bean.MsgItem;
import com.garrivik.utils.ChatUtils;

/**
 * 消息通道：消息编号
 */
public class XmppService {

	/**
	 * 给消息一个新的编号
	 */
	public static String getMid(MsgItem item) {
		String mid = ChatUtils.getMessageId();
		item.setMid(mid);
		return mid;
	}
}
