/*
 * Replacement for io.agora.rtm.RtmChannelMember of the Agora RTM SDK 1.x: a logged-in user in a
 * channel.
 */
package io.agora.rtm;

/**
 * A user id and the channel it is in.
 */
public class RtmChannelMember {
    private final String userId;
    private final String channelId;

    RtmChannelMember(String userId, String channelId) {
        this.userId = userId;
        this.channelId = channelId;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannelId() {
        return channelId;
    }
}
