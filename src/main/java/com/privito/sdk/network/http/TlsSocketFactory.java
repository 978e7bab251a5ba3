/*
 * SSL socket factory that passes every socket creation to the platform
 * SSLCertificateSocketFactory. It then limits the new socket's enabled protocols to those whose
 * names do not start with "SSL". HttpClient installs it on each https connection, so every TLS
 * socket the client opens goes through enableAllProtocols. Cipher suites come unchanged from the
 * delegate.
 */
package com.privito.sdk.network.http;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory {

    @NonNull
    private final SSLSocketFactory delegate;

    private TlsSocketFactory(@NonNull final SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @NonNull
    static TlsSocketFactory createSecure(
        final int socketOperationTimeout,
        final SSLSessionCache sslSessionCache
    ) {
        // getDefault applies the timeout to the TLS handshake, and reuses sessions from
        // sslSessionCache when one is given.
        return new TlsSocketFactory(SSLCertificateSocketFactory.getDefault(
            socketOperationTimeout, sslSessionCache));
    }

    @NonNull
    static TlsSocketFactory createInsecure(
        final int socketOperationTimeout,
        final SSLSessionCache sslSessionCache
    ) {
        return new TlsSocketFactory(SSLCertificateSocketFactory.getDefault(
            socketOperationTimeout, sslSessionCache));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Enables every supported protocol except those named SSL: for example, supported SSLv3, TLSv1
     * and TLSv1.2 gives TLSv1 and TLSv1.2. Null entries are skipped, and if nothing remains, the
     * socket keeps its own defaults. Sockets that are not SSLSocket pass through unchanged.
     */
    private static void enableAllProtocols(final Socket socket) {
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            final String[] supported = sslSocket.getSupportedProtocols();
            final List<String> protocols = new ArrayList<>();
            for (final String protocol : supported) {
                if (protocol != null && !protocol.startsWith("SSL")) {
                    protocols.add(protocol);
                }
            }
            if (!protocols.isEmpty()) {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            }
        }
    }

    @Override
    public Socket createSocket(final String host, final int port)
        throws IOException {
        // Each createSocket overload calls the delegate with the same arguments, then adjusts the
        // protocols before returning the socket.
        final Socket socket = delegate.createSocket(host, port);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(final String host, final int port,
                               final InetAddress localHost, final int localPort)
        throws IOException {
        final Socket socket = delegate.createSocket(host, port, localHost,
            localPort);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port)
        throws IOException {
        final Socket socket = delegate.createSocket(host, port);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port,
                               final InetAddress localAddress, final int localPort)
        throws IOException {
        final Socket socket = delegate.createSocket(address, port,
            localAddress, localPort);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port,
                               final boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
        // also closes s.
        final Socket socket = delegate.createSocket(s, host, port, autoClose);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The delegate returns an unconnected socket; its protocols are set now so they apply when
        // it connects later.
        final Socket socket = delegate.createSocket();
        enableAllProtocols(socket);
        return socket;
    }

}
