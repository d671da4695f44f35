// Stand-in for the tunnel server: speaks TunnelClient's protocol on loopback, with the app's own
// PacketBuffer framing and DefaultPacketCipher pair. One port each for plain TCP, HTTP (request
// heads answered before the tunnel starts) and TLS (a self-signed certificate made at start).
// Run: java -cp target/classes:target/test-classes com.quanodor.dolphinnet.TunnelServer \
//        8401 8402 8403 user:password ...
package com.quanodor.dolphinnet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import common.net.transport.DefaultPacketCipher;
import common.net.transport.PacketCipher;
import common.net.transport.StreamUtils;

public class TunnelServer {
    private static final String ADDRESS = "10.8.0.2,24";
    private static final String ROUTE = "0.0.0.0,0";
    private static final String DNS = "10.8.0.1";
    private static final String MTU = "1500";

    private final Map<String, String> users;
    private final ServerSocket[] listeners = new ServerSocket[3];
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    /**
     * Echo replies sent, and packets dropped as no echo request.
     */
    public final AtomicInteger echoed = new AtomicInteger(), dropped = new AtomicInteger();
    /**
     * The text of the auth request; a client answers one that is not empty with its fallback user.
     */
    public volatile String authRequest = "";
    private int sessions;

    public TunnelServer(Map<String, String> users) {
        this.users = users;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> users = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            users.put(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
        }
        new TunnelServer(users).start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    /**
     * Listens on loopback; a port of 0 takes a free one, which port() then gives.
     */
    public TunnelServer start(int tcpPort, int httpPort, int tlsPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        listeners[0] = new ServerSocket(tcpPort, 50, loopback);
        listeners[1] = new ServerSocket(httpPort, 50, loopback);
        listeners[2] = selfSignedContext().getServerSocketFactory().createServerSocket(tlsPort, 50, loopback);
        for (int i = 0; i < 3; i++) {
            final ServerSocket listener = listeners[i];
            final boolean http = i == 1;
            log("listening on " + listener.getLocalPort());
            new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        Socket socket = listener.accept();
                        connections.add(socket);
                        new Thread(() -> serve(socket, http)).start();
                    } catch (IOException ignored) {
                    }
                }
            }).start();
        }
        return this;
    }

    /**
     * 0 plain TCP, 1 HTTP, 2 TLS.
     */
    public int port(int kind) {
        return listeners[kind].getLocalPort();
    }

    /**
     * Closes the listeners and every connection.
     */
    public void stop() throws IOException {
        for (ServerSocket listener : listeners) {
            listener.close();
        }
        for (Socket connection : connections) {
            connection.close();
        }
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("tunnel-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "30", "-alias", "server",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void log(String message) {
        System.out.println("[tunnel server] " + message);
    }

    private void serve(Socket socket, boolean http) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (http) {
                answerRequestHeads(in, out);
            }
            new Session(in, out).run();
        } catch (Exception e) {
            log("connection ended: " + e);
        } finally {
            connections.remove(socket);
        }
    }

    /**
     * A CONNECT gets a bare 200 and the tunnel starts; any other request gets a 200 with a short
     * body, and the next head is read.
     */
    private static void answerRequestHeads(InputStream in, OutputStream out) throws IOException {
        while (true) {
            String head = StreamUtils.readResponseHead(in);
            log("request: " + head.split("\r\n")[0]);
            if (head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes());
        }
    }

    /**
     * The echo reply to an IPv4 ICMP echo request, or null if the packet is none.
     */
    static byte[] echoReply(byte[] data, int offset, int length) {
        int headerLength = (data[offset] & 0x0F) * 4;
        if (length < headerLength + 8 || (data[offset] & 0xF0) != 0x40 || data[offset + 9] != 1 || data[offset + headerLength] != 8) {
            return null;
        }
        byte[] reply = Arrays.copyOfRange(data, offset, offset + length);
        System.arraycopy(data, offset + 16, reply, 12, 4);
        System.arraycopy(data, offset + 12, reply, 16, 4);
        reply[headerLength] = 0;
        writeChecksum(reply, 10, 0, headerLength);
        writeChecksum(reply, headerLength + 2, headerLength, length);
        return reply;
    }

    /**
     * The Internet checksum of bytes [from, to), written at position after zeroing it.
     */
    static void writeChecksum(byte[] bytes, int position, int from, int to) {
        bytes[position] = 0;
        bytes[position + 1] = 0;
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((bytes[i] & 0xFF) << 8) | (i + 1 < to ? bytes[i + 1] & 0xFF : 0);
        }
        while ((sum >>> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        bytes[position] = (byte) (~sum >>> 8);
        bytes[position + 1] = (byte) ~sum;
    }

    private class Session {
        private final InputStream in;
        private final OutputStream out;
        private final PacketCipher inCipher = new DefaultPacketCipher();
        private final PacketCipher outCipher = new DefaultPacketCipher();

        Session(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
            inCipher.init(0, 0);
            outCipher.init(1, 6);
        }

        void run() throws IOException {
            send(3, authRequest);
            PacketBuffer packet = new PacketBuffer();
            while (true) {
                read(packet);
                packet.readInt();
                packet.readUnsignedByte();
                int type = packet.readUnsignedByte();
                if (type == 23) {
                    String user = new String(packet.readByteArray());
                    String password = new String(packet.readByteArray());
                    if (!password.equals(users.get(user))) {
                        log("authentication failed for " + user);
                        send(14, "Authentication failed");
                        send(15, "");
                        return;
                    }
                    int session;
                    synchronized (TunnelServer.this) {
                        session = ++sessions;
                    }
                    send(7, "session-" + session);
                    send(8, ADDRESS);
                    send(9, ROUTE);
                    send(10, DNS);
                    send(11, MTU);
                    send(12, "");
                    send(14, "Welcome, " + user);
                    log(user + " connected, session " + session);
                } else if (type == 24) {
                    send(24, "ping");
                } else if (type == 20) {
                    packet.readInt();
                    int[] offset = new int[1];
                    int[] length = new int[1];
                    byte[] data = packet.readBufferSlice(offset, length);
                    byte[] reply = echoReply(data, offset[0], length[0]);
                    if (reply == null) {
                        log("dropped a packet of " + length[0] + " bytes that is no echo request");
                        dropped.incrementAndGet();
                    } else {
                        log("echo reply to " + new IpAddress(ByteBuffer.wrap(reply).getInt(16)));
                        PacketBuffer answer = new PacketBuffer();
                        PacketPadder padder = new PacketPadder(answer);
                        padder.resetToHeader();
                        answer.writeByte((byte) 20);
                        answer.writeInt(1);
                        answer.writeInt(reply.length);
                        answer.ensureCapacity(reply.length);
                        System.arraycopy(reply, 0, answer.data, answer.writeIndex, reply.length);
                        answer.advanceWriteIndex(reply.length);
                        send(padder);
                        echoed.incrementAndGet();
                    }
                }
            }
        }

        private void send(int type, String text) throws IOException {
            PacketPadder padder = new PacketPadder(new PacketBuffer(100));
            padder.resetToHeader();
            padder.buffer.writeByte((byte) type);
            padder.buffer.writeString(text);
            send(padder);
        }

        private synchronized void send(PacketPadder padder) throws IOException {
            int[] end = {padder.buffer.writeIndex};
            padder.buffer.data = outCipher.encrypt(padder.buffer.data, 5, end);
            padder.buffer.writeIndex = end[0];
            padder.addPadding(8);
            out.write(padder.buffer.data, 0, padder.buffer.writeIndex);
            out.flush();
        }

        private void read(PacketBuffer packet) throws IOException {
            packet.reset();
            byte[] head = StreamUtils.readBytes(in, 4);
            int length = ByteBuffer.wrap(head).getInt();
            byte[] rest = StreamUtils.readBytes(in, length);
            packet.ensureCapacity(4 + length);
            System.arraycopy(head, 0, packet.data, 0, 4);
            System.arraycopy(rest, 0, packet.data, 4, length);
            packet.writeIndex = 4 + length;
            int[] payload = {packet.writeIndex - 5 - packet.data[4]};
            byte[] plain = inCipher.decrypt(packet.data, 5, payload);
            packet.data = plain;
            packet.writeIndex = 5 + payload[0];
        }
    }
}
