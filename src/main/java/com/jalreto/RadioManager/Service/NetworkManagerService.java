/*
 * Android service that registers a broadcast receiver for wifi, connectivity, screen-on and its
 * own request action, and turns NetworkStateListener callbacks into messages for a
 * NetworkEventHandler so they are processed one at a time. Each callback acquires a partial wake
 * lock before posting, and the handler releases it when it finishes. The static methods here react
 * to transport changes by switching SipService's connectionManager between wifi and mobile and by
 * controlling media and calls; the handler calls them. Callbacks do nothing while eventHandler is
 * null, which is the case before onCreate and after onDestroy.
 */
package com.jalreto.RadioManager.Service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.sip.SipUtil;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * The class for the service that monitors the network state changes.
 */
public class NetworkManagerService extends Service
                                   implements NetworkStateListener {

    private static final String LOG_TAG = "NetworkManagerService";
    
    /**
     * The broadcast action name for requesting the network status. 
     * The request will be handled by this service as well.
     */
    public static final String REQUEST_NETWORK_STATE_ACTION = "com.jalreto.mcclient.service.REQUEST_NETWORK_STATE";
    
    private NetworkEventHandler eventHandler = null;
    private NetworkManagerReceiver receiver = null;
    /**
     * Package-private because NetworkEventHandler uses both fields.
     */
    PowerManager powerManager;
    /**
     * Reference counted by default, so each posted message adds one hold that the handler's single
     * release removes.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Delay before ConnectionLostTask runs after a loss during an active or incoming call.
     */
    private static final int RECONNECT_DELAY_MS = 10000;
    
    /**
     * Written by NetworkEventHandler after each event.
     */
    public static String lastEventSummary;
    
    /**
     * Distinct from the ConnectivityManager types (TYPE_MOBILE 0, TYPE_WIFI 1), so it can share
     * the same int field and message argument.
     */
    public final static int NO_CONNECTION = -1;

    @Override
    public IBinder onBind(Intent intent) 
    {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
		// The no-argument Handler constructor binds to the looper of the thread running onCreate,
		// and all events queue there.
		eventHandler = new NetworkEventHandler(this, this);
                             
        // get a wake lock for handling events in the event thread
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Must exist before any callback runs, because acquireWakeLock and releaseWakeLock skip a
        // null lock.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        
        // Register to all the necessary intents
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                   
        receiver = new NetworkManagerReceiver(this, wifiManager, connManager);
        
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(REQUEST_NETWORK_STATE_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        getApplicationContext().registerReceiver(receiver, intentFilter);
        
        // Trigger state request broadcast
        Logger.warn("Network", "sendBroadcast(requestNetworkState)");
        // Sent after registration so that the receiver registered above can get this initial
        // request.
        sendBroadcast(new Intent(REQUEST_NETWORK_STATE_ACTION));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The null check and reset stop a second onDestroy from unregistering twice.
        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        
        // Later callbacks become no-ops, but messages already queued are still handled and still
        // release the lock.
        eventHandler = null;
        stopSelf();
    }
    
    /**
     * No timeout, so only the handler's releaseWakeLock ends each hold.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }
    
    void releaseWakeLock() {
        // Releasing a lock that is not held throws, so isHeld guards the early-return and normal
        // paths in the handler.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    
    /**
     * Reports the current network availability to the SipService.
     */
    static void reportNetworkState() {
        // When reporting is enabled and SipService runs, a usable wifi or mobile network cancels
        // the limited notification; otherwise it is shown.
        if (AppUtils.isStatusReportingEnabled()) {
            SipService sipService = SipService.getInstance();
            if (sipService != null) {
                if (NetworkMonitor.isWifiAvailable() || NetworkMonitor.isMobileAvailable()) {
                    sipService.notifier.cancelNotification(Notifier.NOTIFICATION_LIMITED);
                } else {
                    sipService.notifier.showLimitedFunctionalityNotification();
                }
            }
        }
    }    

    /**
     * The callback for connectivity lost. 
     * @param networkType The type of connection that was lost. Could be WIFI, 
     *                    mobile or NONE if the ConnectionManager thinks no network 
     *                    connection is present.
     */
    @Override
    public final void onConnectivityLost(int networkType) {
        // The lost type goes in arg1; the handler's CONNECTIVITY_LOST case reads it there.
        if (eventHandler != null) {
            acquireWakeLock();
            Message msg = eventHandler.obtainMessage(NetworkEventType.CONNECTIVITY_LOST.ordinal()); 
            msg.arg1 = networkType;
            eventHandler.sendMessage(msg);
        }
        
        // Runs even when no handler exists, before the queued message is processed.
        com.jalreto.mcclient.service.ui.NetworkStatusUi.refresh();
    }
    
    /**
     * Called by the handler when no connection is left; it reports the loss for the transport in
     * use, wifi or mobile.
     */
    void handleConnectionLost() {
        Logger.info( LOG_TAG, "The client has no connection." );
        
        SipService sipService = SipService.getInstance();
        if (sipService == null) {
            Logger.warn(LOG_TAG, "onConnectionLost(): the SipService is not running => abort");
            return;
        }
        
        // report the loss for the transport currently in use
        try {
            if( sipService.connectionManager != null && sipService.connectionManager.transport != null) {
                if(sipService.connectionManager.transport.isWifi() ) {
                    handleWifiStateChanged(false);
                } else if (sipService.connectionManager.transport.isMobile() ) {
                    handleGprsStateChanged(false);
                }
            }
        } catch (Exception ex) {
            // A failure here is logged so that the call-state notice and reconnect timer below
            // still run.
            AppUtils.logException(LOG_TAG, "Exception when reporting connection lost to reg state machine: ", ex);
        }
        
        SipService.notifyCallState(16, null);
        
        // A pending reconnect is scheduled only while a call is active or incoming.
        if(SipUtil.isCallActiveOrIncoming()) {
            sipService.timer.schedule(new ConnectionLostTask(this), RECONNECT_DELAY_MS);
        }
    }
    
    /**
     * Called only for a mobile subtype change. When registered, it re-registers only with VoIP
     * over 3G enabled; when not registered, it moves from wifi to mobile.
     */
    static void handleMobileSubtypeChanged(boolean is2Gto3G) {
        Logger.info(LOG_TAG, "Mobile Connection Subtype changed, is2Gto3G = " + is2Gto3G);
        SipService sipService = SipService.getInstance();
        if (sipService == null) {
            Logger.warn(LOG_TAG, "handleMobileConnectionSubtypeChanged(): the SipService is not running => abort");
            return;
        }
        
        if (SipUtil.isRegistered()) {
            if(ClientSettings.isVoipOver3gEnabled()) {
                AppUtils.log(LOG_TAG, "re-register due to mobile Connection Subtype change.", LogLevel.INFO);
                sipService.connectionManager.reRegister();
            }
        } else {
            if(sipService.connectionManager != null) {
                sipService.connectionManager.releaseWifiConnection();
                sipService.connectionManager.connectMobile();
            }
        }
        
        if (ClientSettings.isVoipOver3gEnabled()) {
            sipService.restartMedia();
        }
        
        // The two call-state codes tell the direction of the change.
        if(is2Gto3G) {
            SipService.notifyCallState(18, "");            
        } else {
            SipService.notifyCallState(19, "");
        }
    }

    
    /**
     * true releases mobile and connects wifi, then resumes media if VoIP over 3G is on and a media
     * session exists. false releases wifi, then handles the call.
     */
    static void handleWifiStateChanged(boolean newState) {
        
        Logger.info(LOG_TAG, "Wifi state changed to " + newState + ", isRegisteredOrReregistering()?: " + SipUtil.isRegisteredOrRegistering());

        SipService sipService = SipService.getInstance();
        if (sipService == null) {
            Logger.warn(LOG_TAG, "handleWifiStateChanged(): the SipService is not running => abort");
            return;
        }
        
        if (newState) { // network available:

            if (sipService.connectionManager != null) {
                sipService.connectionManager.releaseMobileConnection();
                sipService.connectionManager.connectWifi();
            }
            
            if (ClientSettings.isVoipOver3gEnabled()) {
                if (sipService.hasMediaSession()) {
                    sipService.controlMedia(1);
                }
            }

        } else { // network lost:

            if (sipService.connectionManager != null) {
                    sipService.connectionManager.releaseWifiConnection();
            }
            
            // stop media, otherwise release the call
            if (ClientSettings.isVoipOver3gEnabled() && SipUtil.isCallInProgress()) {
                sipService.controlMedia(0);
            } else if(SipUtil.isCallActiveOrIncoming() && !sipService.hasAlternativeConnection()) {
                sipService.hangupAndReset();
            }
        }
    }

    /**
     * true releases wifi and connects mobile, then restarts media if VoIP over 3G is on. false
     * stops media for a call in progress before releasing the mobile connection.
     */
    static void handleGprsStateChanged(boolean newState) {
        
        Logger.info(LOG_TAG, "GPRS state changed to " + newState + ", isRegisteredOrReregistering()?: " + SipUtil.isRegisteredOrRegistering());

        SipService sipService = SipService.getInstance();
        if (sipService == null) {
            Logger.warn(LOG_TAG, "handleGprsStateChanged(): the SipService is not running => abort");
            return;
        }
        
        if (newState) { // network available:

            if (sipService.connectionManager != null) {
                sipService.connectionManager.releaseWifiConnection();
                sipService.connectionManager.connectMobile();
            }

            if (ClientSettings.isVoipOver3gEnabled()) {
                sipService.restartMedia();
            }
        } else { // network lost:
            // stop media
            if (ClientSettings.isVoipOver3gEnabled()) {
                if (SipUtil.isCallInProgress()) {
                    sipService.controlMedia(0);
                }
            }  
            
            if (sipService.connectionManager != null) {
                sipService.connectionManager.releaseMobileConnection();
            }
        }
    }

    @Override
    public final void onNetworkTypeChanged(int newNetworkType, int newNetworkSubType) {
        if (eventHandler != null) {
            acquireWakeLock();
            // The type goes in arg1 and the subtype in arg2; the handler ignores arg2.
            Message msg = eventHandler.obtainMessage(NetworkEventType.NETWORK_TYPE_CHANGED.ordinal(), newNetworkType, newNetworkSubType);
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public final void onWifiStateAvailable(int newRssi,
                                           String newSsid,
                                           int networkType,
                                           int networkSubType) {
        
        if (eventHandler != null) {
            acquireWakeLock();
            // Same message layout as onRequestNetworkStatus; the handler treats both events in one
            // case.
            Message msg = eventHandler.obtainMessage(NetworkEventType.STATE_RESULT_AVAILABLE.ordinal(), networkType, networkSubType);
            Bundle bundle = new Bundle();
            bundle.putInt("newRssi", newRssi);
            bundle.putString("newSsid", newSsid);
            msg.setData(bundle);
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public final void onWifiNetworkChanged(String newSsid) {
        if (eventHandler != null) {
            acquireWakeLock();
            // The SSID goes in msg.obj, which the handler casts back to String.
            Message msg = eventHandler.obtainMessage(NetworkEventType.WIFI_NETWORK_CHANGED.ordinal(), newSsid);
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public final void onRoamingStateChanged(boolean isRoaming) {
        if (eventHandler != null) {
            acquireWakeLock();
            Message msg = eventHandler.obtainMessage(NetworkEventType.ROAMING_STATE_CHANGED.ordinal());
            // Autoboxed to Boolean; the handler casts and unboxes it.
            msg.obj = isRoaming;
            eventHandler.sendMessage(msg);
        }
    }
    
    
    @Override
    public final void onRequestNetworkStatus(int newRssi,
                                             String newSsid,
                                             int newNetworkType,
                                             int newNetworkSubType) {
        if (eventHandler != null) {
            acquireWakeLock();
            Message msg = eventHandler.obtainMessage(NetworkEventType.REQUEST_NETWORK_STATUS.ordinal(), newNetworkType, newNetworkSubType);
            Bundle bundle = new Bundle();
            bundle.putInt("newRssi", newRssi);
            bundle.putString("newSsid", newSsid);
            msg.setData(bundle);
            eventHandler.sendMessage(msg);
        }
    }   

}
