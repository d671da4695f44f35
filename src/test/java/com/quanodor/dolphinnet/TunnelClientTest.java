/*
 * Tests TunnelClient against a local TunnelServer, or against raw sockets posing as a proxy or
 * server, under Robolectric. Each test builds a ConnectionConfig from JSON options and then checks
 * one of three things: that the interface comes up, the exact request head sent, or what the
 * framing and cipher produce. setUp resets the shadows and starts a fresh server whose credential
 * map holds demo/demo, and tearDown stops whichever server the field holds at the end. handshake
 * is the shared path: it connects on its own thread, waits on a latch, then sets the client's
 * stopped and closing flags and calls disconnect so that thread can be joined.
 */
package com.quanodor.dolphinnet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import common.net.transport.DefaultPacketCipher;
import common.net.transport.StreamUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The connection modes, their requests, and the framing that the connect job rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelClientTest {
    private TunnelServer server;
    private QuanoDorService service;

    @Before
    public void setUp() throws Exception {
        // Runs before the service is built, so nothing an earlier test left in the shadows is seen
        // by this one.
        TestHost.reset();
        server = new TunnelServer(Collections.singletonMap("demo", "demo")).start(0, 0, 0);
        service = Robolectric.buildService(QuanoDorService.class).create().get();
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
    }

    /**
     * Only onStarted counts the latch down and the failure and stop callbacks do nothing, so a
     * failed connect shows up only as the latch timing out.
     */
    private TunnelClient client(CountDownLatch started) {
        TunnelClient client = new TunnelClient();
        client.setSocketProtector(service);
        client.setBuilderProvider(service);
        client.setLifecycleListener(new TunnelClient.LifecycleListener() {
            @Override
            public void onStarted() {
                started.countDown();
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onStopped() {
            }
        });
        return client;
    }

    private static TunnelClient.ConnectionConfig config(String options) {
        TunnelClient.ConnectionConfig config = new TunnelClient.ConnectionConfig();
        config.username = "demo";
        config.password = "demo";
        config.fallbackUsername = "device-id";
        config.options = options;
        return config;
    }

    /**
     * Connects in the background; true once the interface is established.
     */
    private boolean handshake(TunnelClient.ConnectionConfig config) throws Exception {
        // A count of 2 means handshake is true only if onStarted arrives twice within the 10 s
        // wait; a single call still gives false.
        CountDownLatch started = new CountDownLatch(2);
        TunnelClient client = client(started);
        Thread connecting = new Thread(() -> {
            try {
                client.connect(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        connecting.start();
        boolean established = started.await(10, TimeUnit.SECONDS);
        // The flags are set before disconnect whatever await returned, so a failed attempt is torn
        // down too; join gives up after 10 s without failing the test.
        client.stopped = true;
        client.closing = true;
        client.disconnect();
        connecting.join(10000);
        return established;
    }

    @Test
    public void everyModeReachesTheEstablishedInterface() throws Exception {
        String host = "\"server_host\":\"127.0.0.1\",";
        String[] modes = {
                "\"connection_mode\":\"0\",\"server_port\":" + server.port(0),
                "\"connection_mode\":\"0\",\"server_port\":" + server.port(0) + ",\"proxy_host\":\"127.0.0.1\",\"proxy_port\":" + server.port(1),
                "\"connection_mode\":\"0\",\"server_port\":" + server.port(1) + ",\"header_line\":\"1\",\"host_header\":\"CONNECT [host_port] HTTP/1.1[crlf][crlf]\"",
                "\"connection_mode\":\"0\",\"server_port\":" + server.port(1) + ",\"header_line\":\"1\",\"inject\":\"1\","
                        + "\"host_header\":\"GET / HTTP/1.1[crlf][crlf]CONNECT [host_port] HTTP/1.1[crlf][crlf]\"",
                "\"connection_mode\":\"1\",\"server_port\":" + server.port(1) + ",\"host_header\":\"m.example.com\"",
                "\"connection_mode\":\"1\",\"server_port\":" + server.port(1) + ",\"proxy_host\":\"127.0.0.1\",\"proxy_port\":1,\"reverse_proxy\":\"true\"",
                "\"connection_mode\":\"2\",\"server_port\":" + server.port(2),
        };
        for (String mode : modes) {
            // The options string is the assertion message, so a failure names the mode that did
            // not come up.
            assertTrue(mode, handshake(config("{" + host + mode + "}")));
        }
    }

    @Test
    public void anAuthRequestWithTextIsAnsweredAsTheFallbackUser() throws Exception {
        String direct = "{\"server_host\":\"127.0.0.1\",\"server_port\":" + server.port(0) + "}";
        // The client is expected to answer the text request as fallbackUsername "device-id". This
        // server only knows "demo", so the handshake must fail, and the second server, which maps
        // device-id to demo, must succeed.
        server.authRequest = "who?";
        assertFalse(handshake(config(direct)));
        // Reassigning the field lets tearDown stop the replacement server; the first one is
        // stopped here.
        server.stop();
        server = new TunnelServer(Collections.singletonMap("device-id", "demo")).start(0, 0, 0);
        server.authRequest = "who?";
        direct = "{\"server_host\":\"127.0.0.1\",\"server_port\":" + server.port(0) + "}";
        assertTrue(handshake(config(direct)));
    }

    /**
     * Answers one request head with a refusal and returns the head.
     */
    private static String requestOf(String options, int[] port) throws Exception {
        // port[0] hands the chosen port back to the caller, which needs it to build the expected
        // head when the payload names [host_port].
        try (ServerSocket proxy = new ServerSocket(0)) {
            port[0] = proxy.getLocalPort();
            String[] head = new String[1];
            Thread answering = new Thread(() -> {
                try (Socket socket = proxy.accept()) {
                    head[0] = StreamUtils.readResponseHead(socket.getInputStream());
                    socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
                } catch (IOException ignored) {
                }
            });
            answering.start();
            try {
                // A bare client with no protector or listener is enough, because the refusal must
                // end connect with an IOException before any interface is built; a normal return
                // fails the test.
                new TunnelClient().connect(config(options.replace("PORT", "" + port[0])));
                fail("connected through a refusal");
            } catch (IOException refused) {
                assertEquals("HTTP Proxy Error: Forbidden\r\n\r\n", refused.getMessage());
            }
            // Joining before reading head[0] makes the answering thread's write visible here, and
            // the socket is closed by then.
            answering.join();
            return head[0];
        }
    }

    @Test
    public void eachModeSendsItsRequestAndARefusalStopsIt() throws Exception {
        int[] port = new int[1];
        // A plain proxy receives CONNECT to server_host:server_port followed by an empty line; the
        // next case adds a Host line taken from host_header.
        assertEquals("CONNECT 10.0.0.1:443 HTTP/1.1\r\n\r\n",
                requestOf("{\"server_host\":\"10.0.0.1\",\"server_port\":443,\"proxy_host\":\"127.0.0.1\",\"proxy_port\":PORT}", port));
        assertEquals("CONNECT 10.0.0.1:443 HTTP/1.1\r\nHost: m.example.com\r\n\r\n",
                requestOf("{\"server_host\":\"10.0.0.1\",\"server_port\":443,\"proxy_host\":\"127.0.0.1\",\"proxy_port\":PORT,"
                        + "\"host_header\":\"m.example.com\"}", port));
        String payload = requestOf("{\"server_host\":\"127.0.0.1\",\"server_port\":PORT,\"header_line\":\"1\","
                + "\"host_header\":\"GET http://[host]/ HTTP/1.1[crlf]X-Target: [host_port][crlf][crlf]\"}", port);
        assertEquals("GET http://127.0.0.1/ HTTP/1.1\r\nX-Target: 127.0.0.1:" + port[0] + "\r\n\r\n", payload);
        assertEquals("CONNECT 10.0.0.1:443 HTTP/1.1\r\nHost: m.example.com\r\n\r\n",
                requestOf("{\"connection_mode\":1,\"server_host\":\"127.0.0.1\",\"server_port\":PORT,\"proxy_host\":\"10.0.0.1\","
                        + "\"proxy_port\":443,\"reverse_proxy\":\"true\",\"host_header\":\"m.example.com\"}", port));
    }

    @Test
    public void injectDrainsItsAnswerBeforeTheProxysOwn() throws IOException {
        // The stream holds three responses: one with a body of 5 bytes ("hello"), one chunked with
        // chunks of 3 and hex 10 = 16 bytes ended by a zero chunk, and last the proxy's 200.
        InputStream in = new ByteArrayInputStream(("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello"
                + "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n10\r\n0123456789abcdef\r\n0\r\n\r\n"
                + "HTTP/1.1 200 Connection established\r\n\r\n").getBytes());
        TunnelClient.drainInjectResponse(in);
        TunnelClient.drainInjectResponse(in);
        TunnelClient.checkProxyResponse(in);
        // End of stream right after checkProxyResponse shows that the three calls together
        // consumed every byte, each draining exactly its own response.
        assertEquals(-1, in.read());
    }

    @Test
    public void aCorruptLengthEndsTheConnectionAtOnce() throws Exception {
        try (ServerSocket fake = new ServerSocket(0)) {
            Thread connecting = new Thread(() -> {
                try {
                    client(new CountDownLatch(1)).connect(config("{\"server_host\":\"127.0.0.1\",\"server_port\":" + fake.getLocalPort() + "}"));
                } catch (Exception ignored) {
                }
            });
            connecting.start();
            try (Socket socket = fake.accept()) {
                // 1 MB and 4 bytes: whole blocks of 8, but past the 256 KB a packet may have
                socket.getOutputStream().write(new byte[]{0, 0x10, 0, 4, 0, 3, 0, 0});
                socket.setSoTimeout(5000);
                // The client closing the socket gives -1; if it kept the connection open past 5 s,
                // read would throw a timeout and fail the test.
                assertEquals(-1, socket.getInputStream().read());
            }
            connecting.join(5000);
            // The connect thread must end within 5 s of the bad header, not wait for a 1 MB body.
            assertFalse(connecting.isAlive());
        }
    }

    @Test
    public void framedPacketsRoundTripThroughTheCipherPair() {
        DefaultPacketCipher sending = new DefaultPacketCipher();
        sending.init(1, 6);
        DefaultPacketCipher receiving = new DefaultPacketCipher();
        receiving.init(0, 0);
        byte[] large = new byte[20000];
        new java.util.Random(1).nextBytes(large);
        // The payloads are one byte, 20000 pseudo-random bytes (seed 1 repeats them every run) and
        // an empty one.
        for (byte[] payload : new byte[][]{"a".getBytes(), large, new byte[0]}) {
            PacketPadder padder = new PacketPadder(new PacketBuffer(16));
            // The packet is a 4-byte length, a 1-byte padding count, then the body from offset 5.
            // Encryption covers offset 5 up to end, and the returned array and end[0] replace the
            // buffer's data and write index.
            padder.resetToHeader();
            padder.buffer.writeByte((byte) 20);
            padder.buffer.writeInt(1);
            padder.buffer.writeString(new String(payload, java.nio.charset.StandardCharsets.ISO_8859_1));
            int[] end = {padder.buffer.writeIndex};
            padder.buffer.data = sending.encrypt(padder.buffer.data, 5, end);
            padder.buffer.writeIndex = end[0];
            padder.addPadding(8);

            PacketBuffer packet = padder.buffer;
            // The checks trace the padded layout. For example, a 32-byte packet carries 28 in its
            // length field, and with a padding byte of 6 the ciphertext is 32 - 5 - 6 = 21 bytes.
            assertEquals(0, packet.writeIndex % 8);
            assertEquals(packet.writeIndex - 4, packet.readInt());
            int padding = packet.readUnsignedByte();
            assertTrue(padding >= 4);
            int[] length = {packet.writeIndex - 5 - padding};
            packet.data = receiving.decrypt(packet.data, 5, length);
            // decrypt reports the plaintext length through length[0], and the write index is set
            // to bound the reads that follow.
            packet.writeIndex = 5 + length[0];
            assertEquals(20, packet.readUnsignedByte());
            assertEquals(1, packet.readInt());
            assertArrayEquals(new String(payload, java.nio.charset.StandardCharsets.ISO_8859_1).getBytes(), packet.readByteArray());
        }
    }
}
