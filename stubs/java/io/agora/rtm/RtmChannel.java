/*
 * Replacement for io.agora.rtm.RtmChannel of the Agora RTM SDK 1.x: one client's handle on a
 * channel shared by id across the clients of this process. Work and callbacks run on RtmClient's
 * delivery thread.
 */
package io.agora.rtm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Joins, leaves and sends to a channel; its listener hears the other members.
 */
public class RtmChannel {
    /** Error codes, as RtmStatusCode numbers them. */
    private static final int ERR_FAILURE = 1;
    private static final int ERR_NOT_LOGGED_IN = 102;

    final RtmClient client;
    private final String channelId;
    private final RtmChannelListener listener;

    RtmChannel(RtmClient client, String channelId, RtmChannelListener listener) {
        this.client = client;
        this.channelId = channelId;
        this.listener = listener;
    }

    public String getId() {
        return channelId;
    }

    /**
     * Joins as the client's user; the other members get onMemberJoined, everyone
     * onMemberCountUpdated. Fails when the client is not logged in.
     */
    public void join(ResultCallback<Void> callback) {
        RtmClient.DELIVERY.execute(() -> {
            if (client.userId == null) {
                RtmClient.fail(callback, ERR_NOT_LOGGED_IN, "join " + channelId + ": not logged in");
                return;
            }
            Map<String, RtmChannel> members = RtmClient.members(channelId);
            boolean isNew = !members.containsKey(client.userId);
            members.put(client.userId, this);
            RtmClient.succeed(callback, null);
            if (isNew) {
                RtmChannelMember member = new RtmChannelMember(client.userId, channelId);
                for (RtmChannel other : members.values()) {
                    if (other != this) {
                        other.listener.onMemberJoined(member);
                    }
                }
                countUpdated(members);
            }
        });
    }

    /**
     * Leaves; the other members get onMemberLeft and onMemberCountUpdated.
     */
    public void leave(ResultCallback<Void> callback) {
        RtmClient.DELIVERY.execute(() -> {
            removeMember();
            RtmClient.succeed(callback, null);
        });
    }

    /**
     * Sends a copy of the message to every other member (onMessageReceived with the sender as
     * member). Fails when this channel is not joined.
     */
    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        RtmClient.DELIVERY.execute(() -> {
            if (client.userId == null) {
                RtmClient.fail(callback, ERR_NOT_LOGGED_IN, "send to " + channelId + ": not logged in");
                return;
            }
            Map<String, RtmChannel> members = RtmClient.CHANNELS.get(channelId);
            if (members == null || members.get(client.userId) != this) {
                RtmClient.fail(callback, ERR_FAILURE, "send to " + channelId + ": not joined");
                return;
            }
            RtmChannelMember sender = new RtmChannelMember(client.userId, channelId);
            for (RtmChannel other : new ArrayList<>(members.values())) {
                if (other != this) {
                    RtmMessage copy = new RtmMessage();
                    copy.setText(message.getText());
                    other.listener.onMessageReceived(copy, sender);
                }
            }
            RtmClient.succeed(callback, null);
        });
    }

    /**
     * Answers the members now in the channel, this client's user included.
     */
    public void getMembers(ResultCallback<List<RtmChannelMember>> callback) {
        RtmClient.DELIVERY.execute(() -> {
            List<RtmChannelMember> result = new ArrayList<>();
            Map<String, RtmChannel> members = RtmClient.CHANNELS.get(channelId);
            if (members != null) {
                for (String userId : members.keySet()) {
                    result.add(new RtmChannelMember(userId, channelId));
                }
            }
            RtmClient.succeed(callback, result);
        });
    }

    /**
     * Drops this handle; if it is still joined, the others see its user leave.
     */
    public void release() {
        RtmClient.DELIVERY.execute(this::removeMember);
    }

    /** On the delivery thread: takes this handle's user out of the channel and tells the others. */
    void removeMember() {
        Map<String, RtmChannel> members = RtmClient.CHANNELS.get(channelId);
        if (members == null || client.userId == null || members.get(client.userId) != this) {
            return;
        }
        members.remove(client.userId);
        if (members.isEmpty()) {
            RtmClient.CHANNELS.remove(channelId);
        }
        RtmChannelMember member = new RtmChannelMember(client.userId, channelId);
        for (RtmChannel other : members.values()) {
            other.listener.onMemberLeft(member);
        }
        countUpdated(members);
    }

    private static void countUpdated(Map<String, RtmChannel> members) {
        for (RtmChannel member : new ArrayList<>(members.values())) {
            member.listener.onMemberCountUpdated(members.size());
        }
    }
}
