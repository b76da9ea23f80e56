/*
 * Replacement for io.agora.rtm.RtmChannelAttribute of the Agora RTM SDK 1.x: a channel attribute.
 * The replacement keeps no attributes, so onAttributesUpdated is never called.
 */
package io.agora.rtm;

/**
 * A key and its value.
 */
public class RtmChannelAttribute {
    private String key;
    private String value;

    public RtmChannelAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
