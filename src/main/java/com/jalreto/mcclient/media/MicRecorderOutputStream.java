/*
 * Accepts microphone audio as bytes and appends it to a RingBuffer created from the sample rate.
 * write(int) and write(byte[]) both funnel into write(byte[], int, int), which pushes while
 * holding the ring buffer's monitor. Subclasses implement pushSamples to turn short samples into
 * bytes and then call write. The volatile paused flag is set by pause and resume and read by
 * subclasses to choose what to push. Runtime exceptions from a push are caught, so a write never
 * fails toward the caller.
 */
package com.jalreto.mcclient.media;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns the stream of microphone output into a byte stream
 * and pushes it to the RingBuffer.
 */

public abstract class MicRecorderOutputStream extends OutputStream 
{
    /**
     * Volatile so that pause or resume called on another thread is seen by the thread that writes.
     */
    protected volatile boolean paused = false;
    /**
     * Reused by every write(int) call instead of allocating a new array each time.
     */
    protected byte[] singleByte;
    protected int frameSize;
    protected FrameBuffer frameBuffer; 
    protected SampleQueue sampleQueue;
    protected RingBuffer ringBuffer;
    protected int sampleRate;
    protected AudioProcessing audioProcessing = null;
    
    public MicRecorderOutputStream(int samplesPerSec, AudioProcessing audioProcessor ) {
    	sampleRate = samplesPerSec;        
        
        singleByte = new byte[1];
        frameBuffer = new FrameBuffer();
        frameSize = ClientSettings.getMicVolume();

        audioProcessing = audioProcessor;
        sampleQueue = new SampleQueue();
        // The sample rate is the only sizing argument given to the ring buffer.
        ringBuffer = new RingBuffer(sampleRate); 
    }
    
    private void pushAudio(byte[] buffer, int offset, int len) {
        if(DebugFlags.verbose)
            AppUtils.getLogger().debug(this.getClass().getName() + " write() pushing audio");
        synchronized(ringBuffer) {
            ringBuffer.push(buffer, offset, len);
        }
    }
    
    private void recreateRingBuffer() {
        ringBuffer = new RingBuffer(sampleRate);
    }
    public final RingBuffer getRingBuffer() {
    	return ringBuffer;
    }
    
    public abstract void pushSamples(short[] samples, int offset, int len);

    public final void pause() {
    	paused = true;
    }
    public final void resume() {
    	paused = false;
    }
    
    @Override
    public void close() throws IOException
    {
    	if(DebugFlags.enabled)
    		AppUtils.getLogger().log(0, this.getClass().getName() + " close() called");
        // OutputStream.close does nothing by itself, so closing only logs and leaves the ring
        // buffer usable.
        super.close();
    }

    public final boolean isPaused() {
    	return(paused);
    }

	@Override
	public void write(int oneByte) {
		// Only the low 8 bits are kept; for example, 0x1FF is stored as the byte 0xFF.
		singleByte[0] = ((byte) oneByte);
        this.write(singleByte);
	}

	@Override
	public void write(byte buffer[]) {
		this.write(buffer, 0, buffer.length);
	}

	/**
	 * Pushes the bytes to the ring buffer.
	 */
	@Override
	public void write(byte[] buffer, int offset, int len) {
        try {
            if(DebugFlags.verbose)
                AppUtils.getLogger().debug("MicRecorderOutputStream write() called by recorder.  off: " + offset + ", len: " + len);
            if(DebugFlags.verbose)
                AppUtils.getLogger().debug(this.getClass().getName() + " write() pushing audio");
            // Holding the ring buffer's monitor means that readers which synchronize on the same
            // object never see a push half done.
            synchronized(ringBuffer) {
                ringBuffer.push(buffer, offset, len);
            }
        }
        catch(RuntimeException e) {
            if(DebugFlags.enabled)
                AppUtils.getLogger().log(4, "Exception in MicRecorderOutputStream write(): " + e.toString());
        }
   
    }
}
