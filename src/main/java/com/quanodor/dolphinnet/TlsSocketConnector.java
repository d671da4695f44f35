/*
 * Opens a TCP connection either straight to host:port or to a proxy that is asked for a CONNECT
 * tunnel, then wraps that socket in TLS and completes the handshake. setProxy must be called
 * before connect for the proxy path to be taken. getSocket returns null until connect succeeds.
 */
package com.quanodor.dolphinnet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS connection to the tunnel server, directly or through an HTTP proxy's CONNECT.
 */
public class TlsSocketConnector {
    private final String host;
    private final int port;
    /**
     * setProxy sets all three proxy fields. Because they are public, callers can also set them
     * directly.
     */
    public boolean useHttpProxy = false;
    public String proxyHost;
    public int proxyPort;
    private SSLSocket socket;

    /**
     * The tunnel server's certificate is its own, not one a public authority signed, so the
     * handshake takes it as it comes.
     */
    private static final TrustManager ACCEPT_SERVER_CERTIFICATE = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array names no issuers.
            return new X509Certificate[0];
        }
    };

    public TlsSocketConnector(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setProxy(String proxyHost, int proxyPort) {
        useHttpProxy = true;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * The timeout covers only the TCP connect. It does not cover the proxy's reply or the TLS
     * handshake.
     */
    public void connect(int timeout) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        Socket tcp = new Socket();
        if (useHttpProxy) {
            tcp.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
            String target = host + ":" + port;
            // The target also serves as the Host header. requestTunnel throws unless the proxy
            // answers 200, so TLS is only attempted over an open tunnel.
            HttpTunnel.requestTunnel(tcp, target, target);
        } else {
            tcp.connect(new InetSocketAddress(host, port), timeout);
        }

        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom means
        // the default source is used.
        context.init(null, new TrustManager[]{ACCEPT_SERVER_CERTIFICATE}, null);
        // The server's host and port are passed even on the proxy path, so the TLS layer names the
        // tunnel server, not the proxy. With autoClose set to true, closing the TLS socket also
        // closes tcp.
        socket = (SSLSocket) context.getSocketFactory().createSocket(tcp, host, port, true);
        // Starting the handshake here makes a handshake failure surface from connect instead of
        // from the first read or write.
        socket.startHandshake();
    }

    public Socket getSocket() {
        return socket;
    }
}
