/*
 * Feeds playback audio from a JitterBuffer to a caller and, when the AEC preference is set, also
 * passes those samples to the echo canceller as the far-end signal. read takes consecutive normal
 * packets, copies their bytes into a reusable scratch array, and converts them into the caller's
 * short array. If the first packet is not normal, read returns comfort noise of at most 160
 * samples. setFrameCount replaces the jitter buffer that read draws from. onStart and onStop do
 * nothing.
 */
package com.jalreto.mcclient.media;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

/**
 * This is just a convenience class for when we use AEC.
 */
public final class AecRecorderInput extends AudioRecorderBase 
{
	byte[] scratchBuffer = null;
	private final boolean aecEnabled;

	public AecRecorderInput(JitterBuffer jb, String s, int mode, AudioProcessing audioProcessor) {
		super(jb, s, mode, audioProcessor);
		// Read once at construction, so later preference changes do not affect this instance.
		aecEnabled = ClientSettings.isPreferenceSet();
	}

	@Override
	protected final void setFrameCount(int count) {
        // Replaces the current buffer, so any packets still queued in it are dropped.
        buffer = new JitterBuffer(count, 20);
	}

	@Override
	protected final void onStart() {		
	}

	@Override
	protected final void onStop() {
	}

	/**
	 * Reads buffered audio into b and feeds it to the echo canceller as far-end signal.
	 */
	@Override
	public synchronized int read(short[] b, int off, int len) {
	    int count = 0;
	    
	    if(b == null) {
            if(DebugFlags.enabled)
                AppUtils.getLogger().log(3, "b is null, throwing exception");

	        throw new NullPointerException("b is null ");
	    }
	    if(len < 0) {
	        throw new IndexOutOfBoundsException("len is negative");
	    }
	    if(len == 0) {
            if(DebugFlags.enabled)
                AppUtils.getLogger().log(0, "len == 0, return 0");

	        return count;
	    }
	    // The scratch array grows to b.length and is kept for later calls.
	    if(scratchBuffer == null || scratchBuffer.length < b.length)
	    	scratchBuffer = new byte[b.length];

	    BufferedPacket packet = buffer.nextPacket();
	    if(packet.type != JitterBuffer.PACKET_NORMAL)
	    {
	    	boolean lowOnBuffer = DebugFlags.enabled;
	        // Comfort noise is capped at 160 samples; for example, len 320 asks for 160, and the
	        // generator's return value becomes the count copied.
	        count = Math.min(len, 160);
	        count = silenceGenerator.generateComfortNoise(count);
	        System.arraycopy(silenceGenerator.data, 0, b, off, count);
	        return count;
	    }

	    // At least one whole packet must fit in len before anything is copied.
	    if(count + buffer.getPacketSize() <= len) {
	    	int offset = 0;
	    	while(packet.type == JitterBuffer.PACKET_NORMAL) {
                int packetSize = buffer.getPacketSize();
                System.arraycopy(packet.data, 0, scratchBuffer, offset, packetSize);

                count += packetSize;
                offset += packetSize;
                // Stops once the remaining room is less than one packet; for example, len 480 with
                // 160-sample packets copies three packets and breaks with count 480.
                if(len - count < buffer.getPacketSize())
                	break;
                packet = buffer.nextPacket();
	    	}
	    	SampleConverter.convert(scratchBuffer, b, off, count);
	    	// For example, count 250 passes 240 samples to aecFillFarend, while all 250 are still
	    	// returned to the caller.
	    	if(audioProcessing != null && aecEnabled){
	            int lenAEC=count-(count%80); // rounded down to a multiple of 80 samples
	            if(lenAEC > 0) {
	                audioProcessing.aecFillFarend(b, off, lenAEC);
	            }
	    	}
	    	// Only reads that return real packet data are recorded.
	    	JitterMonitor.getInstance().recordRead();
	    	return count;
	    }
	    else {
	    	boolean lowOnBuffer = DebugFlags.enabled;
	    }
	    return count;
	    
	}

	/**
	 * Gain scale used for this input.
	 * @return
	 */
	protected final float getGainScale()
	{
		return 8.0f;
	}
}
