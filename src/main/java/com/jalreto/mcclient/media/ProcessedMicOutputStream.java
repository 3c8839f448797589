/*
 * Turns microphone samples into bytes for the ring buffer. While paused, it sends comfort noise
 * instead of the input. Otherwise it optionally runs echo cancellation, then level and noise
 * processing on each sample, and converts the result. Both paths write from a shared 160-byte
 * array.
 */
package com.jalreto.mcclient.media;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

public final class ProcessedMicOutputStream extends MicRecorderOutputStream 
{
    public ProcessedMicOutputStream(int samplesPerSec, AudioProcessing audioProcessor)
    {
    	super(samplesPerSec, audioProcessor);
    }
    
    public final void pushSamples(short[] samples, int offset, int len)
    {
        if(isPaused()){ 		// talkspurt begins
    		if(DebugFlags.verbose)
    			AppUtils.getLogger().debug(this.getClass().getName() + " write() pushing CN frame");
                // While paused, the input samples are ignored and len becomes the comfort-noise
                // length the generator returns.
                len = frameBuffer.generateComfortNoise(len);
                SampleConverter.convert(frameBuffer.data, 0, frameBuffer2, len);
        	}
        else {
        	if(audioProcessing != null && aecEnabled)
        	{
                int lenAEC=len-(len%80); // rounded down to a multiple of 80 samples
                if(lenAEC > 0) {
                    // For example, len 170 sends only the first 160 samples through aecProcess.
                    audioProcessing.aecProcess(samples, offset, lenAEC);
                }
        	}
        	int micVol=AudioLevelSettings.getVolumeLevel();
        	int statVol=AudioLevelSettings.getGainLevel();
        	int noiseLevel=AudioLevelSettings.getNoiseLevel();
        	
        	// Samples are processed in place, so the caller's array is changed.
        	for(int i=offset; i<offset+len; ++i) {
        		samples[i]=sampleQueue.process(samples[i], micVol, statVol, noiseLevel);
        	}
        	SampleConverter.convert(samples, offset, frameBuffer2, len);
        }
        write(frameBuffer2, 0, len);
    }
    /**
     * Reused across calls to hold the converted frame for write.
     */
    private byte[] frameBuffer2 = new byte[160];
    private boolean aecEnabled = false;
    
    {
    	// Runs after the superclass constructor, so the preference is read once per instance.
    	aecEnabled = ClientSettings.isPreferenceSet();
    }
}
