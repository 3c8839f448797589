/*
 * Small replacement of the maker's missing J2ME-style connection library, written over java.net.
 */
package com.jalreto.network.media.io.transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A TCP connection ("socket://host:port...").
 */
public interface StreamTransport extends Transport {

    DataInputStream openDataInputStream() throws IOException;

    DataOutputStream openDataOutputStream() throws IOException;
}
