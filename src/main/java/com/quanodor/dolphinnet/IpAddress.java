/*
 * Converts an IPv4 address between dotted text and a packed int, first octet in the top byte, and
 * back again.
 */
package com.quanodor.dolphinnet;

/**
 * An IPv4 address, between its dotted text and its int value.
 */
public class IpAddress {
    private final int value;

    public IpAddress(int value) {
        this.value = value;
    }

    public IpAddress(String text) {
        int result = 0;
        for (String part : text.trim().split("\\.", 4)) {
            result = (result << 8) | (Integer.parseInt(part) & 0xFF);
        }
        this.value = result;
    }

    public int toInt() {
        return value;
    }

    @Override
    public String toString() {
        return (value >>> 24) + "." + ((value >>> 16) & 0xFF) + "." + ((value >>> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
