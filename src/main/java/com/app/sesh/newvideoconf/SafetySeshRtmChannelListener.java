/*
 * Receives chat messages on the group's channel and rebuilds each one as an app message. Each
 * message is then forwarded to the call screen, which posts it on the event bus on the UI thread.
 * Member, attribute and count updates are ignored.
 */
package com.app.sesh.newvideoconf;

import android.util.Log;

import com.app.sesh.Agora.AgoraMessage;
import com.app.sesh.activity.BaseActivity;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.StaticValues;
import com.app.sesh.utils.utils;

import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmMessage;

import java.util.List;

class SafetySeshRtmChannelListener implements RtmChannelListener {
    private final SafetySeshCallActivityNew outer;

    SafetySeshRtmChannelListener(SafetySeshCallActivityNew outer) {
        this.outer = outer;
    }

    @Override
    public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
        String msg = message.getText();
        String account = fromMember.getUserId();
        Log.e(SafetySeshCallActivityNew.TAG, "onMessageChannelReceive: msg = " + msg + " uid = " + fromMember.getChannelId() + " account = " + account + " userId " + SafetySeshCallActivityNew.currentUser.getId());


        // A message whose raw text contains "watching" clears the flag set when this user started
        // a sesh; any message containing that word matches.
        if (msg.contains("watching") && StaticValues.iStartedSafetySesh) {
            StaticValues.iStartedSafetySesh = false;
        }
        // Counts every received message before it is parsed; the total is written into the history
        // end record.
        SafetySeshCallActivityNew.messagesCount++;

        // The body arrives in non-lossy ASCII form and is decoded here. The owner comes from the
        // sender's channel user id rather than the payload, and each message gets a new id.
        AgoraMessage m = utils.fromString(msg);
        m.setMessageOwner(account);
        m.setBody(BaseActivity.decodeFromNonLossyAscii(m.getBody()));
        m.setId(CommonUtil.createTransactionID());
        // Bus subscribers are reached on the UI thread.
        outer.runOnUiThread(() -> outer.sendSingleMessegeEvent(m));
    }

    @Override
    public void onMemberJoined(RtmChannelMember rtmChannelMember) {
        // do nothing
    }

    @Override
    public void onMemberLeft(RtmChannelMember rtmChannelMember) {
        // do nothing
    }

    @Override
    public void onAttributesUpdated(List<RtmChannelAttribute> list) {
        // do nothing
    }

    @Override
    public void onMemberCountUpdated(int i) {
        // do nothing
    }
}
