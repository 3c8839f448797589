/*
 * Callback with a single flag saying whether loudspeaker output is allowed.
 */
package com.jalreto.mcclient.media;

/**
 * Told whether the loudspeaker can be used, e.g. not while a wired headset is plugged in.
 */
public interface AudioRouteListener {
    void setSpeakerEnabled(boolean enabled);
}
