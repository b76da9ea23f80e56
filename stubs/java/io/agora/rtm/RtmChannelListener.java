/*
 * Replacement for io.agora.rtm.RtmChannelListener of the Agora RTM SDK 1.x: a joined channel's
 * events, called on the RTM delivery thread.
 */
package io.agora.rtm;

import java.util.List;

/**
 * Messages from the other members, members joining and leaving, and the member count.
 */
public interface RtmChannelListener {
    void onMemberCountUpdated(int memberCount);

    void onAttributesUpdated(List<RtmChannelAttribute> attributeList);

    void onMessageReceived(RtmMessage message, RtmChannelMember fromMember);

    void onMemberJoined(RtmChannelMember member);

    void onMemberLeft(RtmChannelMember member);
}
