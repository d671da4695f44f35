package common.net.transport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib stream compression: one deflate stream per direction, flushed at the end of every packet,
 * so each packet inflates on its own as long as the packets arrive in order. The level is
 * Deflater's, 0 to 9.
 */
public class DefaultPacketCipher implements PacketCipher {
    private Deflater deflater;
    private Inflater inflater;
    private byte[] chunk = new byte[4096];

    @Override
    public void init(int mode, int level) {
        if (mode == 1) {
            deflater = new Deflater(level);
        } else {
            inflater = new Inflater();
        }
    }

    @Override
    public byte[] encrypt(byte[] buffer, int offset, int[] end) {
        deflater.setInput(buffer, offset, end[0] - offset);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        int count;
        do {
            count = deflater.deflate(chunk, 0, chunk.length, Deflater.SYNC_FLUSH);
            compressed.write(chunk, 0, count);
        } while (count == chunk.length);
        byte[] output = compressed.toByteArray();
        if (offset + output.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, offset + output.length);
        }
        System.arraycopy(output, 0, buffer, offset, output.length);
        end[0] = offset + output.length;
        return buffer;
    }

    @Override
    public byte[] decrypt(byte[] buffer, int offset, int[] length) {
        inflater.setInput(buffer, offset, length[0]);
        byte[] result = Arrays.copyOf(buffer, offset + chunk.length);
        int end = offset;
        try {
            // inflate stops early only when the input is used up (or the stream can't go on)
            do {
                if (end == result.length) {
                    result = Arrays.copyOf(result, result.length * 2);
                }
                end += inflater.inflate(result, end, result.length - end);
            } while (end == result.length);
        } catch (DataFormatException e) {
            return null;
        }
        length[0] = end - offset;
        return result;
    }
}
