package com.jalreto.mcclient.service;

import android.os.Handler;

import com.jalreto.mcclient.ClientSettings;

public final class WifiHandler {
    

    public Handler handler = new WifiMessageHandler(this);

    private static final String TAG = "WifiHandler";
    // power of signal
    private double rssi = 0;
    /**
     * Thresholds and the smoothing factor are read once, in the constructor; later changes to the
     * settings need a new instance.
     */
    private final double strongSignalThreshold;
    private final double weakSignalThreshold;

    SipService service;

    private static final int MSG_WEAK_SIGNAL = 2;
    private static final int MSG_STRONG_SIGNAL = 3;
    
    // the NO RSSI signal
    private static final int NO_SIGNAL_RSSI = -100;
    /* Alpha for first order recursive filter */
    private double smoothingFactor  = 0.6;
    /* the corrector is from server */
    private static double handoverCorrector = 0;
    /* signal strength for recursive filter */
    public static double calculatedSignalStrength = 0;


    public WifiHandler(SipService service)
    {
        this.service = service;
        strongSignalThreshold = ClientSettings.getStrongWifiThreshold();
        weakSignalThreshold = ClientSettings.getWeakWifiThreshold();
        smoothingFactor = ClientSettings.getHandoverAlpha();
    }

    /**
     * Set the corrector value that comes from server
     * @param hoCorrector
     */
    public static void setHandoverCorrector(double hoCorrector){
        handoverCorrector = hoCorrector;
    }
    
    /**
     * update the calculated wifi signal power
     * @param signalStrength power of wifi signal
     */
    private void updateSignalStrength(final double signalStrength){
        rssi = signalStrength;
        // RSSI values are negative dBm, so a result of 0 or more can only be the start value.
        // Example with alpha 0.6: the previous value -70 and the sample -60 give -66.
        if(calculatedSignalStrength >= 0)
            calculatedSignalStrength = signalStrength;
        else {
            calculatedSignalStrength = smoothingFactor * (rssi-handoverCorrector) + (1.0-smoothingFactor) * calculatedSignalStrength;
            // The corrector is applied to one sample only and then cleared, so each value from the
            // server affects a single update.
            handoverCorrector = 0.0;
        }
        Logger.info(TAG, "rssi is: "+signalStrength+" calculatedSignalStrength: "+calculatedSignalStrength + "; mServerRecommendedHandoverCorrector is: "+handoverCorrector);
    }

    /**
     * update the internal wifi signal strength and handover corrector
     * check if it is the weak signal
     * @return <code>true</code> in case of weak signal
     */
    public final boolean updateAndCheckWeak(double signalStrength){
        // Readings below -100 are treated as no signal: they are not filtered and are never
        // reported as weak.
        if (signalStrength < NO_SIGNAL_RSSI) 
    		return false;
    	updateSignalStrength(signalStrength);
    	return calculatedSignalStrength < weakSignalThreshold;    
    }
    public final void onRssiChanged(double rssivalue) {

    	Logger.info(TAG, "rssi is: "+rssivalue+" calculatedSignalStrength: "+calculatedSignalStrength + 
    			"; mStrongSignalThreshold: "+ strongSignalThreshold  +
    			"; mWeakSignalThreshold: "+weakSignalThreshold);
        // Losing the signal sends the strong message, so no weak-signal handover starts; between
        // the two thresholds nothing is sent (hysteresis).
        if (rssivalue < NO_SIGNAL_RSSI) {
            handler.sendEmptyMessage(MSG_STRONG_SIGNAL);
        }
        else if (calculatedSignalStrength < weakSignalThreshold) {
        	handler.sendEmptyMessage(MSG_WEAK_SIGNAL);
        }
        else if (calculatedSignalStrength > strongSignalThreshold) {
            handler.sendEmptyMessage(MSG_STRONG_SIGNAL);
        }
    }
}
