/*
 * Replacement for io.agora.rtm.RtmMessage of the Agora RTM SDK 1.x: a text message, made by
 * RtmClient.createMessage().
 */
package io.agora.rtm;

/**
 * A text message. Receivers get their own copy.
 */
public class RtmMessage {
    private String text;

    RtmMessage() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
