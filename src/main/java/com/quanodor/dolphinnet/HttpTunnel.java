package com.quanodor.dolphinnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * A connection opened by one HTTP CONNECT request for host:port; once the answer is 200 the raw
 * streams carry the tunnel.
 */
public class HttpTunnel {
    private final String host;
    private final int port;
    private final TunnelClient.SocketProtector protector;
    private String endpointHost;
    private int endpointPort;
    public String hostHeader;
    private Socket socket;

    public HttpTunnel(String host, int port, TunnelClient.SocketProtector protector) {
        this.host = host;
        this.port = port;
        this.protector = protector;
        setCustomEndpoint(host, port);
    }

    /**
     * The address actually dialled; the request still names host:port.
     */
    public void setCustomEndpoint(String endpointHost, int endpointPort) {
        this.endpointHost = endpointHost;
        this.endpointPort = endpointPort;
    }

    public void connect() throws IOException {
        socket = SocketChannel.open().socket();
        if (protector != null) {
            protector.protect(socket);
        }
        socket.connect(new InetSocketAddress(endpointHost, endpointPort), 30000);

        String target = host + ":" + port;
        requestTunnel(socket, target, hostHeader == null ? target : hostHeader);
    }

    /**
     * Asks the proxy at the other end of socket for a tunnel to target; throws unless it answers
     * 200.
     */
    static void requestTunnel(Socket socket, String target, String hostHeader) throws IOException {
        String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + hostHeader + "\r\n\r\n";
        socket.getOutputStream().write(request.getBytes());
        socket.getOutputStream().flush();
        TunnelClient.checkProxyResponse(socket.getInputStream());
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
