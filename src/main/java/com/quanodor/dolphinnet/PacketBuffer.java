package com.quanodor.dolphinnet;

/**
 * A tunnel packet: a 4-byte big-endian length (the packet's size less these 4 bytes), a
 * padding-length byte at [4], the type at [5], then the payload. Ints are 4 bytes big-endian;
 * strings and byte arrays are an int length followed by the bytes. Writes grow the array as needed.
 */
public class PacketBuffer {
    byte[] data;
    int writeIndex;
    private int readIndex;

    public PacketBuffer() {
        this(8192);
    }

    public PacketBuffer(int size) {
        data = new byte[size];
    }

    public void reset() {
        writeIndex = 0;
        readIndex = 0;
    }

    void ensureCapacity(int extra) {
        if (writeIndex + extra > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, writeIndex + extra)];
            System.arraycopy(data, 0, grown, 0, writeIndex);
            data = grown;
        }
    }

    public void writeByte(byte value) {
        ensureCapacity(1);
        data[writeIndex++] = value;
    }

    public void writeInt(int value) {
        ensureCapacity(4);
        data[writeIndex++] = (byte) (value >>> 24);
        data[writeIndex++] = (byte) (value >>> 16);
        data[writeIndex++] = (byte) (value >>> 8);
        data[writeIndex++] = (byte) value;
    }

    public void writeString(String value) {
        byte[] bytes = value.getBytes();
        writeInt(bytes.length);
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, data, writeIndex, bytes.length);
        writeIndex += bytes.length;
    }

    /**
     * Counts bytes that were already placed in data, past writeIndex, as written.
     */
    public void advanceWriteIndex(int count) {
        writeIndex += count;
    }

    public int readInt() {
        int value = ((data[readIndex] & 0xFF) << 24) | ((data[readIndex + 1] & 0xFF) << 16)
                | ((data[readIndex + 2] & 0xFF) << 8) | (data[readIndex + 3] & 0xFF);
        readIndex += 4;
        return value;
    }

    public int readUnsignedByte() {
        return data[readIndex++] & 0xFF;
    }

    public byte[] readByteArray() {
        int[] offset = new int[1];
        int[] length = new int[1];
        readBufferSlice(offset, length);
        byte[] bytes = new byte[length[0]];
        System.arraycopy(data, offset[0], bytes, 0, length[0]);
        return bytes;
    }

    /**
     * Reads a length-prefixed byte array in place: returns data, with the array's offset and
     * length in offset[0] and length[0].
     */
    public byte[] readBufferSlice(int[] offset, int[] length) {
        int count = readInt();
        offset[0] = readIndex;
        length[0] = count;
        readIndex += count;
        return data;
    }

    public byte getPacketType() {
        return data[5];
    }
}
