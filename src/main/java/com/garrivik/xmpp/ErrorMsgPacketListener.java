/*
 * Handles error message packets from the XMPP connection by marking the matching stored message
 * with state 3 and broadcasting a chat error action so the UI can refresh. The constructor reads
 * the account from the private "config" preferences, falling back to an empty string.
 */
package com.garrivik.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.garrivik.db.MessageDB;
import com.garrivik.utils.CommonUtils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class ErrorMsgPacketListener implements PacketListener {

    private final XmppManager xmppManager;
    private final String account;
    private static final String LOGTAG = CommonUtils
			.makeLogTag(ErrorMsgPacketListener.class);

    public ErrorMsgPacketListener(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
        SharedPreferences pre = xmppManager.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        account = pre.getString("account", "");
    }

    @Override
	public void processPacket(Packet packet) {
        // Any failure, such as a non-Message packet or a missing recipient, is logged and
        // swallowed so the listener keeps receiving packets.
        try{
            Log.d(LOGTAG, "ErrorMsgPacketListener.processPacket()...");
            Log.d(LOGTAG, "packet.toXML()=" + packet.toXML());

            Message error = (Message) packet;

            MessageDB messageDB = new MessageDB(xmppManager.getContext());
            // The recipient's user part is the text before "@", e.g. "user@host" gives "user"; it
            // and the packet id select the stored row.
            messageDB.updateState(error.getTo().split("@")[0], error.getPacketID(), 3);

            Intent newIntent = new Intent();
            newIntent.setAction("com.garrivik.medicalcircle.br.chat.errormessage");
            xmppManager.getContext().sendBroadcast(newIntent);

        }catch(Exception ex){
            Log.d(LOGTAG,"processPacket error:"+ex.toString());
        }
	}
}
