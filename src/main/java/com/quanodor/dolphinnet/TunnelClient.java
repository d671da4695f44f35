/*
 * Runs a VPN session: connect() opens a byte stream to the server, then reads framed, encrypted
 * packets on the calling thread until closing is set or an error occurs. The stream comes from a
 * plain TCP socket (optionally through an HTTP CONNECT proxy with a custom request), a TLS
 * connector, or an HTTP tunnel. Configuration packets fill one VpnService.Builder, and type 12
 * establishes the TUN interface. A daemon PacketReader then forwards local IP packets upstream as
 * type 20, while downstream type 20 payloads are written to the TUN. Both threads send through
 * sendPacket, which is serialized by writeLock.
 */
package com.quanodor.dolphinnet;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import common.net.http.HttpResponseInfo;
import common.net.transport.DefaultPacketCipher;
import common.net.transport.PacketCipher;
import common.net.transport.StreamUtils;


public class TunnelClient {
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private PacketCipher inCipher;
    private PacketCipher outCipher;
    /**
     * Held across encryption and the socket write, so the reader thread's data packets and the
     * main loop's hello, keepalive and ignore packets are encrypted in the same order they go on
     * the wire and never interleave.
     */
    private Object writeLock = new Object();
    /**
     * One-element arrays used as in/out lengths for the ciphers: the caller stores the input
     * length and the cipher writes back the output length. inLength is only touched by the
     * receiving loop, and outLength only under writeLock.
     */
    int[] inLength = new int[1];
    int[] outLength = new int[1];
    /**
     * Set by a type 15 packet; the loop keeps running, but disconnect then also tears down the TUN
     * interface.
     */
    public boolean stopped = false;
    private String username;
    private String password;
    private ParcelFileDescriptor vpnInterface;
    /**
     * Never reassigned in this class, so disconnect closes the tunnel only when stopped is set.
     */
    private boolean persistent = true;
    private FileOutputStream tunOut;
    private FileInputStream tunIn;
    private Thread readerThread;
    /**
     * Updated with each type 8 address string.
     */
    private String lastSession = "";
    /**
     * Volatile because both the packet loop and PacketReader poll it; neither loop sets it, so it
     * is flipped from outside to end a session.
     */
    public volatile boolean closing = false;
    private ConnectionConfig config;
    /**
     * Called once per processPackets run; every configuration packet of that run adds to the
     * returned builder.
     */
    public static interface BuilderProvider {
        VpnService.Builder getBuilder();
    }
    /**
     * options holds a JSON string parsed by connect. fallbackUsername replaces username when the
     * server's type 3 packet carries a non-empty message.
     */
    public static class ConnectionConfig {
        public String username = "";
        public String password = "";
        public String options = "";
        public String fallbackUsername = "";
    }

    public static interface TrafficListener {
        void onBytesReceived(long count);
        void onBytesSent(long count);
    }

    public static interface StatusListener {
        void onStatus(String message);
        void onError(String message);
    }

    /**
     * Applied to the socket in modes 0 and 2. Mode 2 calls it without a null check, so a protector
     * must be set before connecting in that mode.
     */
    public static interface SocketProtector {
        boolean protect(Socket socket);
    }

    public static interface LifecycleListener {
        void onStarted();
        void onFailed();
        void onStopped();
    }


    private TrafficListener trafficListener;

    private BuilderProvider builderProvider;
    private LifecycleListener lifecycleListener;
    private SocketProtector protector;
    private StatusListener statusListener;

    public void setBuilderProvider(BuilderProvider provider) {
        builderProvider = provider;
    }

    public void setTrafficListener(TrafficListener listener) {
        trafficListener = listener;
    }

    public void setLifecycleListener(LifecycleListener listener) {
        lifecycleListener = listener;
    }

    public void setSocketProtector(SocketProtector socketProtector) {
        protector = socketProtector;
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Skips the int and two unsigned bytes that every typed server packet carries before its
     * payload, then decodes the payload with the platform charset.
     */
    private void handleStatusPacket(PacketBuffer packet) {
        packet.readInt();
        packet.readUnsignedByte();
        packet.readUnsignedByte();
        String message = new String(packet.readByteArray());
        notifyStatus(message);
    }

    private void markStopped() {
        stopped = true;
    }

    /**
     * encryptPacket may swap in a new array and also pads the buffer, so the write and the byte
     * count both use the buffer's state after that call.
     */
    private void sendPacket(PacketPadder padder) throws IOException {
        synchronized (writeLock) {
            encryptPacket(padder);
            outputStream.write(padder.buffer.data, 0, padder.buffer.writeIndex);
            outputStream.flush();
            notifyBytesSent(padder.buffer.writeIndex);
        }
    }

    private void notifyBytesReceived(long bytes) {
        if (trafficListener != null) {
            trafficListener.onBytesReceived(bytes);
        }
    }

    private void notifyBytesSent(long bytes) {
        if (trafficListener != null) {
            trafficListener.onBytesSent(bytes);
        }
    }

    /**
     * Byte 4 holds the padding count, and the ciphertext spans offset 5 to writeIndex minus that
     * padding. For example, writeIndex 45 with padding 8 decrypts 32 bytes. A null result leaves
     * the packet untouched. Otherwise writeIndex becomes 5 plus the length the cipher reports.
     */
    private void decryptPacket(PacketBuffer packet, int length) {
        if (inCipher != null) {

            int padding = packet.data[4];


            inLength[0] = (packet.writeIndex - 5 - padding);

            byte[] message = inCipher.decrypt(packet.data, 5, inLength);
            if (message != null) {
                packet.data = message;
                packet.writeIndex = 5 + inLength[0];
            }
        }
    }

    /**
     * The cipher is handed writeIndex as the length and encrypts from offset 5, then reports the
     * new length. Padding is applied even when no cipher is set; readPacket on the other end
     * requires each frame after its first eight bytes to be a multiple of 8 long.
     */
    private void encryptPacket(PacketPadder padder) {
        if (outCipher != null) {

            outLength[0] = padder.buffer.writeIndex;

            padder.buffer.data = outCipher.encrypt(padder.buffer.data, 5, outLength);
            padder.buffer.writeIndex = outLength[0];
        }



        padder.addPadding(8);
    }

    /**
     * Each direction gets its own cipher instance with different init arguments. Once inCipher is
     * non-null, readPacket also checks the padding byte.
     */
    private void initCiphers() {
        inCipher = new DefaultPacketCipher();
        inCipher.init(0, 0);

        outCipher = new DefaultPacketCipher();
        outCipher.init(1, 6);
    }

    /**
     * Blocks the caller until closing is seen or an exception ends the loop. Every exception is
     * printed and swallowed here, so connect's catch block does not see failures from this loop.
     */
    private void processPackets() {
        PacketBuffer packet = new PacketBuffer();
        int[] offset = new int[1];
        int[] length = new int[1];

        // builderProvider must be set. Types 7 to 11 accumulate settings in this builder before
        // type 12 calls establish().
        VpnService.Builder builder = builderProvider.getBuilder();

        try {
            // A 5-second read timeout turns silence into InterruptedIOException
            // (SocketTimeoutException extends it). In mode 1, connect never assigns socket, so
            // this call can fail and is ignored.
            socket.setSoTimeout(5000);
        } catch (Exception e) {

        }

        openTunnel:
        try {
            // Counts consecutive timeouts and resets after any complete packet. Values 0–5 each
            // send a keepalive, so the seventh silent interval in a row (about 35 seconds) reports
            // an error and ends the loop.
            int attempts = 0;

            do {
                if (closing) {
                    break openTunnel;
                }

                try {
                    readPacket(packet);
                    attempts = 0;
                } catch (InterruptedIOException e) {
                    if (attempts < 6) {
                        sendKeepalive();
                        attempts++;
                        continue;
                    } else {
                        notifyError("Connection timed out");
                        throw e;
                    }
                }

                // Masked to 0–255; types not listed below are read and dropped.
                int packetType = packet.getPacketType() & 0xFF;
                switch (packetType) {
                    case 14: {
                        handleStatusPacket(packet);
                    }
                    break;

                    // Downstream IP packet. After the common prefix and one more int,
                    // readBufferSlice reports the payload's position through offset and length.
                    // tunOut exists only after type 12, so an earlier type 20 throws and ends the
                    // loop.
                    case 20: {
                        packet.readInt();
                        packet.readUnsignedByte();
                        packet.readUnsignedByte();

                        packet.readInt();

                        byte[] buffer = packet.readBufferSlice(offset, length);
                        if (length[0] > 0) {
                            tunOut.write(buffer, offset[0], length[0]);
                            tunOut.flush();
                        }
                    }
                    break;
                    case 7: {
                        packet.readInt();
                        packet.readUnsignedByte();
                        packet.readUnsignedByte();

                        // Decoded with the platform charset and used as the session name shown for
                        // the interface.
                        String session = new String(packet.readByteArray());
                        builder.setSession(session);
                    }
                    break;
                    case 8: {
                        packet.readInt();
                        packet.readUnsignedByte();
                        packet.readUnsignedByte();

                        String ipData = new String(packet.readByteArray());
                        String[] segments = ipData.split(",");

                        ipData.equals(lastSession);
                        lastSession = ipData;

                        String ipAddress = segments[0];
                        int ipMask = Integer.parseInt(segments[1]);

                        builder.addAddress(ipAddress, ipMask);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.addRoute(ipAddress, 32);
                            builder.addRoute(new IpAddress(new IpAddress(ipAddress).toInt() - 1).toString(), 32);
                        }
                    }
                    break;
                    case 9: {
                        packet.readInt();
                        packet.readUnsignedByte();
                        packet.readUnsignedByte();

                        String routeData = new String(packet.readByteArray());
                        String[] subnets = routeData.split(",");

                        String subnet = subnets[0];
                        int mask = Integer.parseInt(subnets[1]);

                        builder.addRoute(subnet, mask);
                    }
                    break;
                    case 10: {
                        packet.readInt();
                        packet.readUnsignedByte();
                        packet.readUnsignedByte();

                        // VpnService.Builder.addDnsServer throws IllegalArgumentException for an
                        // invalid address, which ends the loop.
                        String dns = new String(packet.readByteArray());
                        builder.addDnsServer(dns);
                    }
                    break;
                    case 11: {
                        packet.readInt();
                        packet.readUnsignedByte();
                        packet.readUnsignedByte();

                        // Decimal text; a non-numeric value throws NumberFormatException and ends
                        // the loop.
                        String mtu = new String(packet.readByteArray());
                        builder.setMtu(Integer.parseInt(mtu));
                    }
                    break;
                    case 12: {
                        notifyStarted();

                        // Releases any interface and reader left from an earlier type 12 or an
                        // earlier connect before establishing a new one. The listener sees
                        // onStarted both before this teardown and after the new reader starts.
                        closeTunnel();

                        // establish() returns null when the VPN has not been prepared, and the
                        // getFileDescriptor call below then throws and ends the loop.
                        vpnInterface = builder.establish();
                        tunOut = new FileOutputStream(vpnInterface.getFileDescriptor());
                        tunIn = new FileInputStream(vpnInterface.getFileDescriptor());

                        readerThread = new Thread(new PacketReader(tunIn));
                        readerThread.setDaemon(true);
                        readerThread.start();

                        notifyStarted();
                    }
                    break;
                    case 15: {
                        markStopped();
                    }
                    break;
                    case 3: {
                        // A missing or malformed payload counts as empty and keeps the primary
                        // username. Any non-empty text switches to fallbackUsername before the
                        // hello is sent.
                        String message;

                        try {
                            packet.readInt();

                            packet.readUnsignedByte();
                            packet.readUnsignedByte();

                            message = new String(packet.readByteArray());
                        } catch (Exception e) {
                            message = "";
                        }

                        username = config.username;
                        if (!message.equals("")) {
                            username = config.fallbackUsername;
                        }

                        sendHello();
                    }
                    break;
                    // A server keepalive is answered with a type 25 packet.
                    case 24: {
                        sendIgnore();
                    }
                    break;
                }

            } while (true);
        } catch (Exception e) {

            e.printStackTrace(System.out);
        }
    }

    /**
     * Copies raw IP packets from the TUN descriptor to the server until closing is set, end of
     * stream, or any exception, such as a send failing after the socket closes.
     */
    private class PacketReader implements Runnable {
        final InputStream in;

        public PacketReader(FileInputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            PacketBuffer packet = new PacketBuffer(32768);
            PacketPadder padder = new PacketPadder(packet);
            while (!closing) {
                boolean sleep;
                try {
                    // leave room in front for the packet header
                    int count = in.read(packet.data, 14, packet.data.length - 14 - 64);

                    // Fourteen bytes are the five reserved by resetToHeader plus the type byte and
                    // two ints written below, so the payload already read sits right behind them.
                    // The last 64 bytes of the buffer are left unused.
                    sleep = true;

                    if (count > 0) {


                        padder.resetToHeader();

                        packet.writeByte((byte) 20);
                        packet.writeInt(1);
                        packet.writeInt(count);
                        // Moves writeIndex past the payload that read() already placed in the
                        // buffer, instead of copying it.
                        packet.advanceWriteIndex(count);

                        sendPacket(padder);

                        sleep = false;
                    } else if (count == -1) {
                        break;
                    }

                    if (sleep) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    private void notifyStarted() {
        if (lifecycleListener != null) {
            lifecycleListener.onStarted();
        }
    }

    private void notifyFailed() {
        if (lifecycleListener != null) {
            lifecycleListener.onFailed();
        }
    }

    private void notifyStopped() {
        if (lifecycleListener != null) {
            lifecycleListener.onStopped();
        }
    }

    private void notifyError(String message) {
        if (this.statusListener != null) {
            this.statusListener.onError(message);
        }
    }

    private void notifyStatus(String message) {
        if (this.statusListener != null) {
            this.statusListener.onStatus(message);
        }
    }

    /**
     * Reads the response to an injected request and prints its body.
     */
    static void drainInjectResponse(InputStream in) throws IOException {
        // A response with Content-Length has exactly that many body bytes read. A chunked response
        // is read chunk by chunk until a zero-size chunk. A response with neither has only its
        // head consumed.
        String head = StreamUtils.readResponseHead(in);
        Log.d("INJECT_RESPONSE", head);

        HttpResponseInfo responseInfo = HttpResponseInfo.parse(head);

        if (responseInfo.hasContentLength()) {
            byte[] buffer = StreamUtils.readBytes(in, responseInfo.getContentLength());

            System.out.println(new String(buffer));
        } else if (head.toLowerCase().contains("transfer-encoding: chunked")) {
            do {
                int size = StreamUtils.readChunkSize(in);

                if (size == 0) {
                    break;
                }

                byte[] buffer = StreamUtils.readBytes(in, size);

                System.out.println(new String(buffer));
            } while (true);
        }
    }

    /**
     * Throws an IOException if the proxy does not answer with status 200.
     */
    static void checkProxyResponse(InputStream in) throws IOException {
        String head = StreamUtils.readResponseHead(in);
        Log.d("PROXY_RESPONSE", head);

        int statusCode = -1;
        String message = "unknown reason";

        try {
            // For "HTTP/1.1 200 Connection established", statusPos is 9 and messagePos is 12, so
            // "200" is parsed. message keeps the rest of the head. Any parse failure leaves -1 and
            // causes the throw with "unknown reason".
            String statusLine = head.split("\r\n")[0];
            int statusPos = statusLine.indexOf(' ') + 1;
            int messagePos = head.indexOf(' ', statusPos);

            statusCode = Integer.parseInt(head.substring(statusPos, messagePos));
            message = head.substring(messagePos + 1);
        } catch (Exception e) {

        }

        if (statusCode != 200) {
            throw new IOException("HTTP Proxy Error: " + message);
        }

    }

    /**
     * Type 23 carries the current username, which case 3 may have switched, then the password and
     * the constant 32.
     */
    private void sendHello() throws IOException {
        PacketBuffer packet = new PacketBuffer(100);
        PacketPadder padder = new PacketPadder(packet);

        padder.resetToHeader();

        packet.writeByte((byte) 23);
        packet.writeString(username);
        packet.writeString(password);
        packet.writeInt(32);

        sendPacket(padder);
    }

    /**
     * Reply to a server type 24 packet.
     */
    private void sendIgnore() throws IOException {
        PacketBuffer packet = new PacketBuffer(100);
        PacketPadder padder = new PacketPadder(packet);

        padder.resetToHeader();

        packet.writeByte((byte) 25);
        packet.writeString("ignore");

        sendPacket(padder);
    }

    /**
     * Sent on each read timeout while fewer than six have been sent in a row.
     */
    private void sendKeepalive() throws IOException {
        PacketBuffer packet = new PacketBuffer(100);
        PacketPadder padder = new PacketPadder(packet);

        padder.resetToHeader();

        packet.writeByte((byte) 24);
        packet.writeString("keepalive");

        sendPacket(padder);
    }

    /**
     * Each step is guarded separately, so null fields before the first establish, or streams that
     * are already closed, do not stop the remaining steps. The descriptors are closed before the
     * join so the reader's read can fail and let it exit. Because the join has no timeout, calling
     * this from the reader thread would block forever.
     */
    public void closeTunnel() {
        try {
            vpnInterface.close();
        } catch (Exception e) {

        }
        try {
            tunOut.close();
        } catch (Exception e) {

        }

        try {
            tunIn.close();
        } catch (Exception e) {

        }

        try {
            readerThread.join();
        } catch (Exception e) {

        }
    }

    /**
     * Blocks for the whole session, and disconnect always runs when it returns or throws. optInt
     * and optString yield 0 or "" for missing keys, so an options object without connection_mode
     * uses mode 0. A mode other than 0, 1 or 2 opens nothing.
     */
    public void connect(final ConnectionConfig config) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        stopped = false;
        closing = false;

        username = config.username;
        password = config.password;
        this.config = config;
        JSONObject options = new JSONObject(config.options);

        int connectionMode = options.optInt("connection_mode");

        String serverHost = options.optString("server_host");
        int serverPort = options.optInt("server_port");

        String proxyHost = options.optString("proxy_host");
        int proxyPort = options.optInt("proxy_port");


        boolean reverseProxy = options.optString("reverse_proxy").equals("true");
        boolean useProxy = !proxyHost.trim().equals("");

        String hostHeader = options.optString("host_header").trim();
        boolean headerLine = options.optString("header_line").equals("1");


        boolean inject = options.optString("inject").equals("1");

        switch (connectionMode) {
            case 2: {
                TlsSocketConnector tls = new TlsSocketConnector(serverHost, serverPort);

                if (useProxy) {
                    tls.setProxy(proxyHost, proxyPort);
                }

                // A non-empty host_header replaces any proxy with an HTTP proxy at that host on
                // port 80.
                if (!hostHeader.trim().equals("")) {
                    tls.useHttpProxy = true;
                    tls.proxyHost = hostHeader;
                    tls.proxyPort = 80;
                }

                tls.connect(30000);

                socket = tls.getSocket();

                protector.protect(socket);

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            }
            break;

            case 1: {
                HttpTunnel tunnel = new HttpTunnel(serverHost, serverPort, protector);

                // With reverse_proxy set, the tunnel connects to the proxy and gets the server as
                // its custom endpoint; otherwise the roles are swapped.
                if (useProxy) {
                    if (reverseProxy) {
                        tunnel = new HttpTunnel(proxyHost, proxyPort, protector);
                        tunnel.setCustomEndpoint(serverHost, serverPort);
                    } else {
                        tunnel.setCustomEndpoint(proxyHost, proxyPort);
                    }
                }

                if (!hostHeader.trim().equals("")) {

                    tunnel.hostHeader = hostHeader;
                }


                tunnel.connect();

                inputStream = tunnel.getInputStream();
                outputStream = tunnel.getOutputStream();
            }
            break;

            case 0: {
                socket = SocketChannel.open().socket();
                if (protector != null) {
                    protector.protect(socket);
                }

                // header_line without a proxy sends the request text straight to the server, which
                // is then treated as the proxy.
                if (headerLine && !useProxy) {
                    useProxy = true;
                    proxyHost = serverHost;
                    proxyPort = serverPort;
                }

                if (useProxy) {
                    String requestUri;

                    // An empty host_header gives a plain CONNECT even when header_line is set.
                    // With header_line, host_header is a template: for server example.com:443,
                    // "CONNECT [host_port] HTTP/1.1[crlf][crlf]" becomes "CONNECT example.com:443
                    // HTTP/1.1\r\n\r\n".
                    if (hostHeader.trim().equals("")) {
                        requestUri = String.format("CONNECT %s:%s HTTP/1.1\r\n", serverHost, serverPort);
                        requestUri += "\r\n";
                    } else if (headerLine) {
                        requestUri = hostHeader
                                .replace("[crlf]", "\r\n")
                                .replace("[host]", serverHost)
                                .replace("[host_port]", serverHost + ":" + serverPort);
                    } else {
                        requestUri = String.format("CONNECT %s:%s HTTP/1.1\r\n", serverHost, serverPort);
                        requestUri += "Host: " + hostHeader;
                        requestUri += "\r\n\r\n";
                    }

                    socket.connect(new InetSocketAddress(proxyHost, proxyPort), 30000);
                    socket.getOutputStream().write(requestUri.getBytes());
                    socket.getOutputStream().flush();

                    // The injected request produces a response of its own, which must be consumed
                    // first so that checkProxyResponse reads the proxy's reply.
                    if (inject) {
                        /*
                         * Consume the response to the injected request before the proxy's own response
                         */
                        drainInjectResponse(socket.getInputStream());
                    }

                    checkProxyResponse(socket.getInputStream());
                } else {
                    socket.connect(new InetSocketAddress(serverHost, serverPort), 30000);
                }

                socket.setSoTimeout(5000);

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            }
        }

        // processPackets swallows its own exceptions, so this catch mainly reports failures from
        // initCiphers, then rethrows them.
        try {
            initCiphers();

            processPackets();
        } catch (Exception e) {
            notifyFailed();

            e.printStackTrace(System.out);
            throw e;
        } finally {
            disconnect();
        }
    }

    /**
     * socket may be null or left from an earlier connection in mode 1; the close failure is
     * ignored.
     */
    public void disconnect() {
        try {
            socket.close();
        } catch (Exception e) {

        }

        try {
            inputStream.close();
        } catch (Exception e) {

        }

        try {
            outputStream.close();
        } catch (Exception e) {

        }


        // The TUN interface survives a plain disconnect so a reconnect can reuse it until the next
        // type 12 replaces it. onStopped fires in every case.
        if (!persistent || stopped) {
            closeTunnel();
        }

        notifyStopped();
    }

    /**
     * Frames start with a 4-byte length L counting the bytes after the length field, so the frame
     * holds L + 4 bytes. The length is parsed from data[0..3], so reset must bring writeIndex to
     * 0.
     */
    public PacketBuffer readPacket(PacketBuffer packet) throws IOException {
        packet.reset();

        StreamUtils.readFully(inputStream, packet.data, packet.writeIndex, 8);
        packet.writeIndex += 8;
        notifyBytesReceived(8);

        // big-endian packet length from the first four bytes
        int length = ((packet.data[0] << 24) & 0xFF000000) | ((packet.data[1] << 16) & 0x00FF0000) | ((packet.data[2] << 8) & 0x0000FF00) | (packet.data[3] & 0x000000FF);

        // For example, bytes 00 00 00 1C give L = 28: the frame is 32 bytes, and 24 remain after
        // the first eight.
        if (length < 5 || length > 256 * 1024) {
            throw new IOException("Corrupt packet received");
        }

        length += 4;

        int remaining = length - 8;

        if (packet.writeIndex + remaining > packet.data.length) {
            byte[] newBuffer = new byte[packet.writeIndex + remaining];
            System.arraycopy(packet.data, 0, newBuffer, 0, packet.writeIndex);

            packet.data = newBuffer;
        }

        // Rejects frames whose size after the first eight bytes is not a multiple of 8. Since L is
        // at least 5, remaining is at least 8 here.
        if (remaining % 8 == 0) {
            if (remaining > 0) {
                StreamUtils.readFully(inputStream, packet.data, packet.writeIndex, remaining);

                packet.writeIndex += remaining;
                notifyBytesReceived(remaining);
            }

            if (inCipher != null) {
                // The padding byte is read as a signed Java byte, so values of 128 and above come
                // out negative and are rejected along with counts larger than the payload.
                int padding = packet.data[4];
                if (padding < 0 || padding > packet.writeIndex - 5) {
                    throw new IOException("Corrupt packet received");
                }
            }

            decryptPacket(packet, remaining);
        } else {
            throw new IOException("Corrupt packet received");
        }

        return packet;
    }
}
