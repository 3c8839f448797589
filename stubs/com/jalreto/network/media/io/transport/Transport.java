/*
 * Small replacement of the maker's missing J2ME-style connection library (its Generic Connection
 * Framework port, also seen obfuscated as com.jalreto.d.*), written over java.net.
 */
package com.jalreto.network.media.io.transport;

import java.io.IOException;

/**
 * An open connection made by {@link Connector#open(String)}.
 */
public interface Transport {

    /**
     * Sets the IP traffic class (DSCP value shifted left by two) of the packets sent.
     */
    void setTrafficClass(int trafficClass) throws IOException;

    void close() throws IOException;
}
