package com.quanodor.dolphinnet;

import java.util.Arrays;

/**
 * Frames a PacketBuffer for sending: resetToHeader leaves room for the 5 header bytes, and
 * addPadding pads the packet to a whole number of blocks and fills in the length and padding bytes.
 */
public class PacketPadder {
    PacketBuffer buffer;

    public PacketPadder(PacketBuffer buffer) {
        this.buffer = buffer;
    }

    public void resetToHeader() {
        buffer.reset();
        buffer.writeIndex = 5;
    }

    /**
     * At least 4 bytes of padding, so that even a packet of only its type is a whole packet.
     */
    public void addPadding(int blockSize) {
        int padding = blockSize - buffer.writeIndex % blockSize;
        if (padding < 4) {
            padding += blockSize;
        }
        buffer.ensureCapacity(padding);
        Arrays.fill(buffer.data, buffer.writeIndex, buffer.writeIndex + padding, (byte) 0);
        buffer.writeIndex += padding;
        int length = buffer.writeIndex - 4;
        buffer.data[0] = (byte) (length >>> 24);
        buffer.data[1] = (byte) (length >>> 16);
        buffer.data[2] = (byte) (length >>> 8);
        buffer.data[3] = (byte) length;
        buffer.data[4] = (byte) padding;
    }
}
