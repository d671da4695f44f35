package common.net.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Blocking reads from a stream, one byte at a time where a line ends the read, so that nothing past
 * it is taken from the stream.
 */
public class StreamUtils {
    /**
     * Reads bytes up to the next LF and returns them without the line ending.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new EOFException("Stream closed in a line: " + line);
            }
            line.append((char) c);
        }
        int end = line.length();
        return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
    }

    /**
     * Reads an HTTP message head through its blank line and returns it, each line ended by CRLF.
     */
    public static String readResponseHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            head.append(line).append("\r\n");
        }
        return head.append("\r\n").toString();
    }

    /**
     * Reads the size line of the next chunk of a chunked body, after the CRLF that ends the
     * previous chunk's data. After the last chunk (size 0) the trailer is read through its blank
     * line too.
     */
    public static int readChunkSize(InputStream in) throws IOException {
        String line = readLine(in);
        if (line.isEmpty()) {
            line = readLine(in);
        }
        int size = Integer.parseInt(line.split(";")[0].trim(), 16);
        if (size == 0) {
            while (!readLine(in).isEmpty()) {
            }
        }
        return size;
    }

    public static byte[] readBytes(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        readFully(in, bytes, 0, count);
        return bytes;
    }

    public static void readFully(InputStream in, byte[] buffer, int offset, int count) throws IOException {
        while (count > 0) {
            int read = in.read(buffer, offset, count);
            if (read == -1) {
                throw new EOFException("Stream closed with " + count + " bytes to come");
            }
            offset += read;
            count -= read;
        }
    }
}
