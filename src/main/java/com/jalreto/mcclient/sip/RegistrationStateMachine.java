package com.jalreto.mcclient.sip;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.AlarmScheduler;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.util.Vector;

/**
 * <p>Title: RegistrationStateMachine</p>
 * <p>Description: State machine to track registration state and perform sip registration actions.
 * State actions are delegated to individual states.
 * </p>
 *
 */
public final class RegistrationStateMachine
{
    private static final String LOG_TAG = "FmcRegistrationStateMachine"; 

    // State names
    public static final String STATE_NOT_CONNECTED = "Not Connected";
    public static final String STATE_CONNECTING = "Connecting";
    public static final String STATE_NOT_REGISTERED = "Not Registered";
    public static final String STATE_REGISTERING = "Registering";
    public static final String STATE_REGISTERED = "Registered";
    public static final String STATE_DEREGISTERING = "Deregistering";
    public static final String STATE_REGISTRATION_FAILED = "Registration Failed";

    /* States */
    protected NotConnectedState unregisteredState = new NotConnectedState();
    protected ConnectingState connectingState = new ConnectingState();
    protected RegisteredState registeredState = new RegisteredState();
    protected RegisteringState registeringState = new RegisteringState();
    protected DeregisteringState deregisteringState = new DeregisteringState();
    protected NotRegisteredState notRegisteredState = new NotRegisteredState();
    protected RegistrationFailedState failedState = new RegistrationFailedState();

    /**
     * The Vector is unparameterised; every event loop below casts its elements to
     * RegistrationListener.
     */
    protected Vector listeners = new Vector();

    /**
     * current state
     */
    private RegistrationState currentState;

    protected int lastError = 0;
    protected SipStackHelper sipService;
    public ConnectionParams connectionParams;

    /**
     * The default expiry is read once, when the object is built; later changes to the settings do
     * not affect it.
     */
    public int defaultExpires = ClientSettings.getRegistrationExpiry();
    public volatile boolean registerPending = false;

    protected static final String ACTION_REGISTRATION_ERROR_HANDLING = "com.jalreto.mcclient.REGISTRATION_ERROR_HANDLING";
    protected static final String ACTION_REGISTRATION_RECONNECT = "com.jalreto.mcclient.REGISTRATION_RECONNECT";
	protected static final String ACTION_REGISTRATION_NORMAL = "com.jalreto.mcclient.REGISTRATION_NORMAL";
    protected int retryCount = 0;
    public volatile boolean renewing = false;
    /**
     * expiresSeconds starts from the configured expiry and is overwritten with the server's value
     * on each onRegOK; the registration timeout is derived from it.
     */
    protected int expiresSeconds = ClientSettings.getRegistrationExpiry();
   protected boolean needRegisterInWifi = false;
   private PendingIntent registrationIntent = null;

    /**
     * Create new RegistrationStateMachine with initial state of NotConnected
     *
     * @param sipServiceHelper SipStackHelper
     */
    public RegistrationStateMachine(SipStackHelper sipServiceHelper)
    {
        // The helper must be assigned before the first transition so that states entered later can
        // reach the stack.
        sipService = sipServiceHelper;
        // default initial state
        transitionTo(unregisteredState);
    }

    /**
     * Connect to the proxy and then register, choosing the connection parameters
     * from the current network settings.
     *
     * @param context
     */
    public static void connectAndRegister(RegistrationStateMachine context)
    {
        if (context == null)
        {
        		if (DebugFlags.enabled)
        			AppUtils.getLogger().log(2, "WARNING: connectAndRegister called with null context, ignoring");
            return;
        }
        // The return value is ignored; the call is made only for its effect before the mode checks
        // below.
        ClientSettings.getNetworkMode();
        // Only the four known network modes are accepted; any other mode ends the call without
        // connecting.
        if (!ClientSettings.isModeOff() && !ClientSettings.isModeDynamic() && !ClientSettings.isModeLocalNetwork() && !ClientSettings.isModeMinimal())
        {
        	if (DebugFlags.enabled)
                AppUtils.getLogger().log(3, "FmcSettings dual mode net settings did not match one of the expected values");

            return;
        }
        // An available Wi-Fi is checked first, so it connects even when the mode is off or minimal.
        if (AppUtils.isWlanAvailable())
        {
            if (context.isSipStackReady())
                context.setNeedRegisterInWifi(false);
            if (DebugFlags.enabled)
                AppUtils.getLogger().log(0, "Calling connectAndRegister with WifiOnlyParameters");
            connectAndRegister(context, ConnectionParams.forWlan());
            return;
        }
        else if (!AppUtils.isGprsAvailable())
        {
            if (DebugFlags.enabled)
                AppUtils.getLogger().log(0, "According to CoverageInfo, no GPRS available");
            return;
        }
        else if (ClientSettings.isModeOff())
        {
            if (DebugFlags.enabled)
                AppUtils.getLogger().log(0, "GPRS off and no wifi detected, not connecting");
            return;
        }    
        else if (ClientSettings.isModeMinimal())
        {
            if (DebugFlags.enabled)
                AppUtils.getLogger().log(0, "GPRS Minimal and no wifi detected, not connecting");
            return;
        }    
        else if (ClientSettings.isModeLocalNetwork())
        {
            if (AppUtils.isGprsRoaming())
            {
                if (DebugFlags.enabled)
                    AppUtils.getLogger().log(0, "Currently GPRS roaming, not connecting");
                return;
            }
            else
            {
                if (DebugFlags.enabled)
                    AppUtils.getLogger().log(0, "We are not roaming, going to connect via GPRS");
            }
        }
        {
            if (DebugFlags.enabled)
                AppUtils.getLogger().log(0, "Calling connectAndRegister w/ grps only params");
            connectAndRegister(context, ConnectionParams.forGprs());
        }
        return;
    }

    /**
     * Connect to proxy and then register, using the given ConnectionParameters.
     * @param context
     * @param cp
     */
    public static void connectAndRegister(RegistrationStateMachine context, ConnectionParams cp)
    {
        if (context == null)
        {
            if (DebugFlags.enabled)
            	AppUtils.getLogger().log(2, "WARNING: connectAndRegister called with null context, ignoring");
            return;
        }
        // Cancel all tasks submitted to AlarmScheduler
        AlarmScheduler.getInstance().cancelAll();
        // A new ConnectListener is added on every call, and none is removed here, so repeated
        // calls add listeners that pile up.
        context.addListener(new ConnectListener(context));
        context.connectToProxy(cp);
    }

    /**
     * Method to connect the sip stack to the proxy server
     */
    private synchronized void connectToProxy(ConnectionParams cp)
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onConnect2Proxy()");
        // The current state decides the outcome; in a state that ignores onConnect2Proxy nothing
        // happens.
        currentState.onConnect2Proxy(this, cp);
        // listeners are not notified of this event
        for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i);
    }

    /**
     * Log state transitions
     *
     * @param newState
     */
    private void logTransition(RegistrationState newState)
    {
        // Logging must never stop a transition, so any exception from toString or the logger is
        // caught here.
        try
        {
            if (currentState == null)
            {
                if (DebugFlags.enabled)
                	AppUtils.getLogger().log(1, "Registration State Transition [null] -> [" + newState.toString() + "]");
            }
            else
            {
                if (DebugFlags.enabled)
                	AppUtils.getLogger().log(1, "Registration State Transition [" +
                                                    currentState.toString() + "] -> [" + newState.toString() + "]");
            }
        }
        catch (Exception exc)
        {
            if (DebugFlags.enabled)
            	AppUtils.getLogger().log(4, "error in logTransition: " + exc.toString());
        }
    }
    /**
     * called on shutdown of state machine
     */
    public final void shutdown()
    {
        AppUtils.log(LOG_TAG, "RegistrationStateMachine is shutting down...", LogLevel.DEBUG);
        clearRegistrationIntents();
    }

    /**
     * Remove all registration intents
     */
    private void clearRegistrationIntents()
    {
        try
        {
            // Only the one alarm this object scheduled is cancelled; alarms set elsewhere are left
            // in place.
            AlarmManager am = (AlarmManager)SipService.getInstance().getSystemService(android.content.Context.ALARM_SERVICE);

            // Cancel all currently pending alarms
            if (registrationIntent != null)
            {
                am.cancel(registrationIntent);
                // The PendingIntent is cancelled as well as the alarm, so a stale intent cannot be
                // fired or reused.
                registrationIntent.cancel();
            }
        }
        catch (Exception exc)
        {
        		AppUtils.logException(LOG_TAG, "Exception when trying to clear registration intents: ", exc);
        }
    }

    /**
     * Return current state
     *
     * @return RegistrationState
     */
    private RegistrationState getCurrentState()
    {
        return currentState;
    }

    /**
     * Return number of registration attempts
     *
     * @return int
     */
    private int getRetryCount()
    {
        return retryCount;
    }
    
    /**
     * Handles the device going to sleep.
     */
    private synchronized void onDeviceSleeping()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onDeviceSleeping()");
        currentState.onDeviceSleeping(this);

        // listeners are not notified of this event
        for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i);
    }

    /**
     * Called when a REGISTRATION Error was received.
     *
     * @param error int
     */
    public final synchronized void onRegError(int error)
    {
        if (DebugFlags.enabled)
        	AppUtils.getLogger().log(0, "RegistrationStateMachine.onRegError()");
        // The state handles the error before listeners are told, so listeners that query the state
        // see the result after the transition.
        currentState.onRegError(this, error);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onRegError(error);
    }

    /**
     * Create and assign a wake-up alarm to ourselves
     *
     * @param interval int
     */
    @TargetApi(23)
	protected final void scheduleRegistrationIntent(int interval, String intentName)
    {
        try
        {
			Context context = SipService.getInstance();
            AlarmManager am = (AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);

            // Only one registration alarm may exist; any earlier one is cancelled before the next
            // is scheduled.
            if (registrationIntent != null)
            {
                am.cancel(registrationIntent);
                registrationIntent.cancel();
            }

            Intent intent = new Intent(context, com.jalreto.mcclient.sip.RegistrationBroadcastReceiver.class);
            intent.setAction(intentName);

            // FLAG_CANCEL_CURRENT with request code 0 replaces any existing broadcast intent, so
            // the receiver sees the new action (Android 12 on needs the mutability flag).
            registrationIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The interval is in milliseconds of elapsed realtime. For example, 30000 fires about
            // 30 s from now, even if the device slept in between.
            long nextTime = SystemClock.elapsedRealtime() + interval;

			if (AppUtils.isDozeSupported()) {
				// On Doze-capable devices setAndAllowWhileIdle lets the wake-up fire while the
				// device is idle; plain set could be held back until a maintenance window.
				am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, registrationIntent);
			} else {
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, registrationIntent);
			}
        }
        catch (Exception exc)
        {
            AppUtils.logException(LOG_TAG, "Exception when trying to schedule registration intent: ", exc);
        }
    }

    /**
     * Called when registration was successfull
     *
     * @param expires int
     * @param registrar String
     * @param registrarInfo String
     */
    public final synchronized void onRegOK(int expires, String registrar, String registrarInfo)
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onRegOK(), expires in: " + expires);

        // Once we registered, we can discard the renewing flag
        renewing = false;
        // Save expires seconds
        expiresSeconds = expires;

        currentState.onRegOK(this, expires);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onRegOK(registrar, registrarInfo);
    }

    /**
     * Add a registration listener.
     *
     * @param listener RegistrationListener Reference to the listener
     */
    public final void addListener(RegistrationListener listener)
    {
        listeners.addElement(listener);
    }

    /**
     * Change the state of this state machine to the newState specified
    *
    * @param newState RegistrationState
    */
    protected final synchronized void transitionTo(RegistrationState newState)
    {
        logTransition(newState);
        currentState = newState;
    }

    /**
     * Determine whether registration in WiFi network is needed.
     */
    public final boolean setNeedRegisterInWifi(boolean newNeedToRegisterInWifi)
    {
        boolean hasChanged = (needRegisterInWifi != newNeedToRegisterInWifi);
        needRegisterInWifi = newNeedToRegisterInWifi;
        if (DebugFlags.enabled && hasChanged)
        {
            AppUtils.getLogger().log(0, "setNeedRegisterViaInfoRegInWifi(): flag changed to " + newNeedToRegisterInWifi);
        }
        return hasChanged;
    }

    /**
     * Whether the client registers with X-Jalreto-InfoREG (GSM cell info over SIP), as set by
     * setNeedRegisterInWifi.
     */
    public final boolean isInfoRegEnabled()
    {
        return needRegisterInWifi;
    }

    /**
     * Return state name
     *
     * @return String
     */
    public final String getStateName()
    {
        return currentState.toString();
    }

    /**
     * Remove a registration listener
     *
     * @param listener RegistrationListener Reference to the listener
     */
    public final void removeListener(RegistrationListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Return last error code
     *
     * @return int
     */
    public final int getLastError()
    {
        return lastError;
    }

    /**
     * Called when a REGISTRATION Timeout was received
     */
    public final synchronized void onRegTimeout()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onRegTimeout()");

        currentState.onRegTimeout(this);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onRegTimeout();
    }

    /**
     * Called when the registration has expired
     */
    public final synchronized void onRegExpire()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onRegExpire()");

        // Alarms are cleared before the state reacts to expiry, so an old wake-up cannot fire
        // after the state has started a new registration.
        clearRegistrationIntents();
        currentState.onRegExpire(this);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onRegExpire();
    }

    /**
     * Called when a REQUEST unauthorized error was received
     */
    public final synchronized void onRegUnauthorized()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onRegUnauthorized()");

        currentState.onRegUnauthorized(this);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onRegUnauthorized();
    }

    /**
     * Called when a registration was started
     */
    public final synchronized void onStartReg()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onStartReg()");

        currentState.onStartReg(this);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onStartReg();
    }

    /**
     * Called when an un-register was started
     */
    public final synchronized void onStartUnreg()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onStartUnreg()");

        currentState.onStartUnreg(this);

        // listeners are not notified of this event
        for (int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i);
    }

    /**
     * Called when the connection to the SIP Proxy is successful
     */
    public final synchronized void onConnected2Proxy()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onConnected2Proxy()");

        currentState.onConnected2Proxy(this);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onConnected2Proxy();
    }

    /**
     * Called when a connection to the SIP Proxy could not be established
     */
    public final synchronized void onConnection2ProxyFailed()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onConnection2ProxyFailed()");

        currentState.onConnection2ProxyFailed(this);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onConnection2ProxyFailed();
    }

    /**
     * Called when the WLAN (wireless LAN) has disconnected
     */
    public final synchronized void onWLANDisconnected()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onWLANDisconnected()");

        currentState.onWLANDisconnected(this);

        // listeners are not notified of this event
        for(int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i);
    }

    /**
     * Called when the WLAN (wireless LAN) has connected
     */
    public final synchronized void onWLANConnected()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onWLANConnected()");

        currentState.onWLANConnected(this);

        // listeners are not notified of this event
        for(int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i);
    }

    /**
     * Called when the GPRS has disconnected
     */
    public final synchronized void onGPRSDisconnected()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onGPRSDisconnected()");

        currentState.onGPRSDisconnected(this);

        // listeners are not notified of this event
        for(int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i);
    }

    /**
     * Called when the GPRS has connected
     */
    public final synchronized void onGPRSConnected()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onGPRSConnected()");

        currentState.onGPRSConnected(this);

        // listeners are not notified of this event
        for(int i = 0; i < listeners.size(); i++)
            listeners.elementAt(i);
    }

    /**
     * Called when the connection to the SIP Proxy has been lost
     */
    public final synchronized void onConnectionToServerLost()
    {
        if (DebugFlags.enabled)
            AppUtils.getLogger().log(0, "RegistrationStateMachine.onConnectionToServerLost()");

        currentState.onConnectionToServerLost(this);

        for (int i = 0; i < listeners.size(); i++)
            ((RegistrationListener)listeners.elementAt(i)).onConnectionToServerLost();
    }

    /**
     * Check if the current state is a RegisteredState or any substate
     *
     * @return The result of the test as a "boolean" variable
     */
    public final synchronized boolean isRegisteringState()
    {
        return (currentState instanceof RegisteringState);
    }

    /**
     * Check if the current state is a NotRegisteredState or any substate
    *
    * @return The result of the test as a "boolean" variable
    */
    public final synchronized boolean isRegisteredState()
    {
        return (currentState instanceof RegisteredState);
    }

    /**
     * Check if the current state is a NotConnectedState or any substate
     *
     * @return The result of the test as a "boolean" variable
     */
    public final synchronized boolean isUnregisteredState()
    {
        return (currentState instanceof NotConnectedState);
    }

    /**
     * Check whether registration should be attempted now
     *
     * @return The result of the test as a "boolean" variable
     */
    public final synchronized boolean shouldRegisterNow()
    {
        boolean result = true;

        // In offline mode this always returns true.
        if (!ClientSettings.isOfflineMode())
        {
            // If WiFi is available
            if (NetworkMonitor.isWifiAvailable())
            {
                // Congested WiFi only prevents registration when this setting is enabled
                if (NetworkMonitor.isWifiCongested() && ClientSettings.isVoipOver3gEnabled())
                {
                    result = false;
                }
            }
            else 
            {
                // Register if we've previously requested to register via WiFi
                result = needRegisterInWifi;
            }
        }

        return result;
    }

    /**
    * Check whether the SIP Stack is considered ready
     *
     * @return boolean
     */
    public final synchronized boolean isSipStackReady()
    {
        return NetworkMonitor.isConnected();
    }

    /**
     * getRegistrationTimeoutMs
     *
     * @return int timeout in ms used to wait for a timely response from the registrar
     */
    protected final int getRegistrationTimeoutMs()
    {
        // The result is the longer of a share of the expiry and the keep-alive interval. For
        // example, 300 s with a ratio of 0.5 gives 150000 ms, unless the keep-alive interval is
        // longer.
        return Math.max((int)(expiresSeconds * 1000 * ClientSettings.getMeasureRatio()), ClientSettings.getKeepAliveInterval() * 1000);
    }
}
