/*
 * Processes network-state messages one at a time on this handler's thread. Each message code is
 * mapped to a NetworkEventType, and the handler updates NetworkMonitor's shared state (type,
 * subtype, wifi quality, roaming, status text) before calling NetworkManagerService's static
 * reaction methods. Every message is posted by NetworkManagerService after it acquires its wake
 * lock; handleMessage releases that lock at its end and on its early return. After each event it
 * asks the service to report availability and stores a one-line summary in
 * NetworkManagerService.lastEventSummary.
 */
package com.jalreto.RadioManager.Service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.RoamingReminderHelper;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.WifiHandler;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LcrTable;
import com.jalreto.util.LogLevel;

/**
 * Class for serializing network state event processing in the RadioManager.
 */
@SuppressLint("HandlerLeak")
final class NetworkEventHandler extends Handler {

    private static final String LOG_TAG = "NetworkEventHandler";

    /**
     * Owner of the wake lock and PowerManager; read here to release the lock and to create the
     * roaming wake lock.
     */
    final NetworkManagerService service;
    /**
     * Cached once so msg.what can be used as an ordinal index; msg.what must be a valid
     * NetworkEventType ordinal, or the lookup below throws.
     */
    private final NetworkEventType[] eventTypes = NetworkEventType.values();
    /**
     * Used for system services and handleConnectionLost; onCreate passes the same instance as
     * service.
     */
    private final NetworkManagerService manager;
    
    public NetworkEventHandler(NetworkManagerService service, NetworkManagerService manager) {
        super();
        this.service = service;
        this.manager = manager;
    }

    /**
     * Synchronized on the handler, so a direct call from another thread cannot interleave with a
     * queued message.
     */
    @Override
    public final synchronized void handleMessage(Message msg) {

        // Stays empty for unknown events, so their summary holds only the sub type suffix.
        String msgStr = "";

        Logger.debug(LOG_TAG, "NetworkEvent received: " + eventTypes[msg.what]);

        try {
        	// Called only to check that it does not throw; on an exception no state is touched,
        	// but the wake lock is still released so the posted message does not leave it held.
        	SipService.getInstance();
        } catch (Exception ex) {
        	AppUtils.logException(LOG_TAG, "Exception when handling message: ", ex);
            service.releaseWakeLock();
            return;
        }
       
        switch (eventTypes[msg.what]) {
        
        // Falls through: both events carry the type in arg1 and rssi/ssid in the data bundle. The
        // subtype in arg2 is ignored and read from TelephonyManager instead.
        case STATE_RESULT_AVAILABLE:
            
        case REQUEST_NETWORK_STATUS:
            Bundle bundle = msg.getData();
            String newSsid = bundle.getString("newSsid");
            int newRssi = bundle.getInt("newRssi");
            int newNetworkType = msg.arg1;
            
            msgStr = eventTypes[msg.what] + ":";
            
            // The previous type must be read before it is overwritten, because the mobile subtype
            // check below compares old against new.
            int oldNetworkType = NetworkMonitor.getNetworkType();
            NetworkMonitor.setNetworkType(newNetworkType);
            
            if (newNetworkType == NetworkManagerService.NO_CONNECTION) {
                manager.handleConnectionLost();
                NetworkMonitor.setStatusText("NO DATA CONNECTION");
                break;
            }
            
            if (newNetworkType == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) manager.getSystemService(Context.TELEPHONY_SERVICE);
                
                // The old subtype is read before it is overwritten; -1 means unknown, as set by
                // CONNECTIVITY_LOST.
                int oldNetworkSubType = NetworkMonitor.getNetworkSubType();
                int newNetworkSubType = tm.getNetworkType();
                NetworkMonitor.setWifiQualityGood(false);
                NetworkMonitor.setNetworkSubType(newNetworkSubType);
                
            	Logger.debug(LOG_TAG, "Connection Status: old: " + oldNetworkSubType + "; new: " + newNetworkSubType);

            	// Reacts only to a subtype change while already on mobile with a known old
            	// subtype. Example: old TYPE_MOBILE/EDGE, new TYPE_MOBILE/UMTS calls
            	// handleMobileSubtypeChanged(true) if NetworkMonitor classes it as 2G to 3G; a
            	// first connection after a loss (old subtype -1) triggers nothing.
            	if((oldNetworkType == ConnectivityManager.TYPE_MOBILE) && (oldNetworkSubType != -1) && (oldNetworkSubType != newNetworkSubType)) {
            		Logger.debug(LOG_TAG, "Connection SubType changed from " + oldNetworkSubType + " to " + newNetworkSubType);
            		if(NetworkMonitor.isConnectionChangedFrom2Gto3G(oldNetworkType, oldNetworkSubType, newNetworkType, newNetworkSubType)) {
            			
            			Logger.debug(LOG_TAG, "ConnectionStatus.isConnectionChangedFrom2Gto3G!!!!!!");
                		
                		NetworkManagerService.handleMobileSubtypeChanged(true);
            		} else if(NetworkMonitor.isConnectionChangedFrom3Gto2G(oldNetworkType, oldNetworkSubType, newNetworkType, newNetworkSubType)) {
            			Logger.debug(LOG_TAG, "ConnectionStatus.isConnectionChangedFrom3Gto2G!!!!!!");
            			
                		NetworkManagerService.handleMobileSubtypeChanged(false);
            		}
            	}
            	
                msgStr += " TYPE_MOBILE";
                NetworkMonitor.setStatusText("NETWORK TYPE: " + NetworkMonitor.getNetworkTypeName());
            } else if (newNetworkType == ConnectivityManager.TYPE_WIFI) {
                msgStr += " SSID " + newSsid + " RSSI " + newRssi + " TYPE_WIFI";
                
                try {
                    // A new WifiHandler is built for each message; the quality flag is set to the
                    // negation of updateAndCheckWeak's result for this rssi.
                    WifiHandler handler = new WifiHandler(SipService.getInstance());
                    NetworkMonitor.setWifiQualityGood(!handler.updateAndCheckWeak(newRssi));
                    handler.onRssiChanged(newRssi);
                } catch (Exception ex) {
                    AppUtils.logException(LOG_TAG, "Exception while checking Wifi quality: ", ex);
                }
                
                // Reads the static calculatedSignalStrength, rounded for display; it runs even if
                // the try block above failed.
                NetworkMonitor.setStatusText("SSID: " + newSsid + "\nRSSI: " + newRssi + "\nProcessed Value: " + Math.round(WifiHandler.calculatedSignalStrength));
            }

            break;
            
        case CONNECTIVITY_LOST:
            int networkType = msg.arg1;            
            
            // Monitor state is reset only when everything is lost or the lost type is the current
            // one. Example: current WIFI with MOBILE lost keeps the type, but
            // handleGprsStateChanged(false) still runs below.
            if(networkType == NetworkManagerService.NO_CONNECTION || NetworkMonitor.getNetworkType() == networkType) {
                NetworkMonitor.setNetworkType(NetworkManagerService.NO_CONNECTION);
                NetworkMonitor.setNetworkSubType(-1);
            }
            
            if (networkType == NetworkManagerService.NO_CONNECTION) {
                NetworkMonitor.setWifiQualityGood(false);
                manager.handleConnectionLost();
            } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                NetworkMonitor.setWifiQualityGood(false);
                NetworkManagerService.handleWifiStateChanged(false);
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                NetworkManagerService.handleGprsStateChanged(false);
            }

            msgStr = "CONNECTIVITY_LOST Lost Network was type " + networkType;
            break;
            
        case NETWORK_TYPE_CHANGED:
            // The subtype in arg2 is ignored; it is read again from TelephonyManager in the mobile
            // case.
            int newNetType = msg.arg1;
            String sNetworkType = "";
            String sNetworkSubType = null;
            
            NetworkMonitor.setNetworkType(newNetType);
            
            switch(newNetType) {
            case ConnectivityManager.TYPE_MOBILE:
                TelephonyManager tm = (TelephonyManager) manager.getSystemService(Context.TELEPHONY_SERVICE);
                int newNetSubType = tm.getNetworkType();
                NetworkMonitor.setNetworkSubType(newNetSubType);
                
                // These names are used only for the log summary.
                switch(newNetSubType) {
                                case TelephonyManager.NETWORK_TYPE_CDMA: sNetworkSubType = "CDMA"; break;
                                case TelephonyManager.NETWORK_TYPE_EDGE: sNetworkSubType = "EDGE"; break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_0: sNetworkSubType = "EVDO_0"; break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_A: sNetworkSubType = "EVDO_A"; break;
                                case TelephonyManager.NETWORK_TYPE_GPRS: sNetworkSubType = "GPRS"; break;
                                case TelephonyManager.NETWORK_TYPE_HSDPA: sNetworkSubType = "HSDPA/3G"; break;
                                case TelephonyManager.NETWORK_TYPE_HSPA: sNetworkSubType = "HSPA/3G"; break;
                                case TelephonyManager.NETWORK_TYPE_HSUPA: sNetworkSubType = "HSUPA/3G"; break;
                                case TelephonyManager.NETWORK_TYPE_UMTS: sNetworkSubType = "UMTS/3G"; break;
                                case TelephonyManager.NETWORK_TYPE_UNKNOWN: sNetworkSubType = "Unknown"; break;
                                default: sNetworkSubType = "Other"; break;
                }
                
                try {
                    // newly available connection: try to connect over mobile interface
                    NetworkManagerService.handleGprsStateChanged(true);
                    NetworkMonitor.setWifiQualityGood(false);
                    com.jalreto.mcclient.service.ui.NetworkStatusUi.refresh();
                    // Mobile is now in use, so wifi is marked as not connected even if
                    // handleGprsStateChanged had failed; an exception skips these flags.
                    NetworkMonitor.setWifiConnected(false);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }

                sNetworkType = "Mobile";
                
            	break;
            // The flags below are set only after handleWifiStateChanged returns; an exception
            // leaves them unchanged.
            case ConnectivityManager.TYPE_WIFI: 
                sNetworkType = "Wifi";
                try {
                    // newly available connection: try to connect over wifi interface
                    NetworkManagerService.handleWifiStateChanged(true);
                    NetworkMonitor.setWifiQualityGood(true);
                    NetworkMonitor.setWifiConnected(true);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            	
            	break;
            default:
            	// Any other type marks wifi quality as bad and leaves sNetworkType empty in the
            	// summary.
            	NetworkMonitor.setWifiQualityGood(false);
            }

            msgStr = "NETWORK_TYPE_CHANGED: New type " + sNetworkType;
            // Only the mobile branch sets a subtype name.
            if (sNetworkSubType != null) {
                msgStr += " subtype " + sNetworkSubType;
            }
            
            break;
            
        case WIFI_NETWORK_CHANGED:
            // msg.obj holds the new SSID as posted by onWifiNetworkChanged.
            msgStr = "WIFI_NETWORK_CHANGED new SSID " + (String) msg.obj;
            Logger.debug(LOG_TAG, "The WLAN SSID has changed!");
            
            try {
                Logger.debug(LOG_TAG, "Forcing reregister due to WLAN SSID change.");
                // Failures are logged and the event still completes normally.
                SipServiceWrapper.getInstance().getController().stopNotifications();
            } catch (Exception ex) {
            	AppUtils.logException(LOG_TAG, ex);
            }
            
            break;
            
        case ROAMING_STATE_CHANGED:
            // msg.obj must be a Boolean; onRoamingStateChanged autoboxes it.
            boolean isRoaming = (Boolean)msg.obj;
            NetworkMonitor.setRoaming(isRoaming);
            LcrTable.setRoaming(isRoaming);
            // May be null, unlike the earlier call, which is only checked for exceptions.
            final SipService sipService = SipService.getInstance();
            if (sipService != null) {
                RoamingReminderHelper.checkRoamingReminder(sipService);
                if (isRoaming) {
                    // This separate wake lock releases itself after 10000 ms, independent of the
                    // service's lock released below.
                    if (service.powerManager != null)
                        service.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NetworkEventHandler_WL_RoamingStateChanged").acquire(10000L);
                    sipService.requestReinit();
                    AppUtils.log(LOG_TAG, "client has entered roaming state => sip service has been scheduled for restart", LogLevel.DEBUG);
                }
            }
            msgStr = "ROAMING_STATE_CHANGED new State " + isRoaming;
            break;
            
        default:
            // unknown event
            break;
        }
        
        // Runs for every event, including unknown ones, so notifications follow the updated
        // NetworkMonitor state.
        NetworkManagerService.reportNetworkState();

        msgStr += "; sub type: " + NetworkMonitor.getNetworkSubType();
        // Static and shared; each event replaces the previous summary.
        NetworkManagerService.lastEventSummary = msgStr + "\n";
        Logger.debug(LOG_TAG, NetworkManagerService.lastEventSummary);
        
        // Balances the acquire made by the NetworkManagerService callback that posted this
        // message.
        service.releaseWakeLock();
    }
}
