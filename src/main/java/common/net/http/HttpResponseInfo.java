package common.net.http;

/**
 * What an HTTP response head says of its body.
 */
public class HttpResponseInfo {
    private int contentLength = -1;

    /**
     * Reads the Content-Length header, if any, from a head of CRLF-ended lines.
     */
    public static HttpResponseInfo parse(String head) {
        HttpResponseInfo info = new HttpResponseInfo();
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                info.contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        return info;
    }

    public boolean hasContentLength() {
        return contentLength >= 0;
    }

    public int getContentLength() {
        return contentLength;
    }
}
