package com.garrivik.xmpp;

import android.content.Context;

/**
 * XMPP连接的管理者，监听器从它取得Context
 */
public class XmppManager {
	private Context context;

	public XmppManager(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
