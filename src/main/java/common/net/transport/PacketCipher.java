package common.net.transport;

/**
 * Transforms the payload of each packet of one direction of a connection, in order.
 */
public interface PacketCipher {
    /**
     * @param mode  1 for the sending side (encrypt), 0 for the receiving side (decrypt)
     * @param level the strength of the transform, where the cipher has one
     */
    void init(int mode, int level);

    /**
     * Transforms buffer[offset, end[0]) in place and returns the buffer, grown if needed; end[0]
     * becomes the end of the result.
     */
    byte[] encrypt(byte[] buffer, int offset, int[] end);

    /**
     * Reverses encrypt for length[0] bytes from offset. Returns a new buffer holding the same
     * bytes before offset and the result from offset, with its length in length[0]; or null if
     * the bytes can't be reversed.
     */
    byte[] decrypt(byte[] buffer, int offset, int[] length);
}
