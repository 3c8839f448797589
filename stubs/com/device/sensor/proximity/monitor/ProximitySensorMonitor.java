/*
 * Stand-in for the device library's proximity-sensor monitor (a device library, not rebuilt):
 * it hands the listener to the platform's SensorManager for the default proximity sensor.
 * Devices without such a sensor report nothing.
 */
package com.device.sensor.proximity.monitor;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ProximitySensorMonitor {

    private final SensorManager sensorManager;
    private SensorEventListener listener;

    public ProximitySensorMonitor(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    /** Starts reporting the proximity distance (0 = near) to the listener. */
    public void register(SensorEventListener listener) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor != null && sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            this.listener = listener;
        }
    }

    public void unregister() {
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
    }
}
