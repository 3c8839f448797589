/*
 * Small replacement of the maker's missing J2ME-style connection library (its Generic Connection
 * Framework port, also seen obfuscated as com.jalreto.d.*), written over java.net.
 */
package com.jalreto.network.media.io.transport;

import java.io.IOException;

/**
 * Opens connections from BlackBerry-style URLs: "udp://host:port;localPort/options" and
 * "socket://host:port;options". The bearer options after the address are not needed on Android.
 */
public final class Connector {

    private Connector() {
    }

    public static Transport open(String url) throws IOException {
        if (url.startsWith("udp://")) {
            String address = url.substring(6);
            int localPort = 0;
            int semicolon = address.indexOf(';');
            if (semicolon >= 0) {
                String local = address.substring(semicolon + 1);
                int slash = local.indexOf('/');
                if (slash >= 0) {
                    local = local.substring(0, slash);
                }
                localPort = local.length() > 0 ? Integer.parseInt(local) : 0;
                address = address.substring(0, semicolon);
            }
            int colon = address.lastIndexOf(':');
            return new UdpTransport(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)), localPort);
        }
        if (url.startsWith("socket://")) {
            String address = url.substring(9);
            int end = address.indexOf(';');
            if (end >= 0) {
                address = address.substring(0, end);
            }
            int colon = address.lastIndexOf(':');
            return new SocketTransport(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        }
        throw new IOException("Unsupported connection URL: " + url);
    }
}
