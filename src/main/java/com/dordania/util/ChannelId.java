/*
 * Distribution channels; toString returns each one's numeric string id, not its name.
 */
package com.dordania.util;

public enum ChannelId {
    GoogleChannel("20001"),
    OppoChannel("20002"),
    VivoChannel("20003");

    private final String id;
    ChannelId(String s) { id = s; }

    public String toString() { return this.id; }

}
