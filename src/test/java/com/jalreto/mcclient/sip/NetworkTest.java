package com.jalreto.mcclient.sip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jalreto.RadioManager.Service.NetworkManagerService;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.pbx.PbxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The registration follows the network and the Wi-Fi signal. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends SipJobTest {
	/**
	 * Taken from harness.app in setUp and shadowed on every switchNetwork call.
	 */
	private ConnectivityManager connectivity;

	@Before
	public void setUp() throws Exception {
		// Must come first, because the harness field read on the next line is set only by the base
		// setUp.
		super.setUp();
		connectivity = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The phone's active network becomes {@code type} (-1: none), announced as Android does. */
	private void switchNetwork(int type) {
		// Any negative type, not only -1, clears the active network, as getActiveNetworkInfo
		// returns null on a phone with no connection.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(info);
		// Both the Wi-Fi and the mobile entries are rewritten on every switch, so code asking
		// getNetworkInfo per type sees only the chosen one connected; for example,
		// switchNetwork(TYPE_WIFI) leaves mobile DISCONNECTED.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_WIFI
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_MOBILE
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE,
				0, true, type == ConnectivityManager.TYPE_MOBILE ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The extra is true only for a negative type, matching the null active network set above.
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0);
		// The broadcast goes out only after every shadow is set, so a receiver reading the manager
		// in onReceive already sees the new state.
		harness.app.sendBroadcast(intent);
	}

	/**
	 * Replaces the connection info with a fresh WifiInfo carrying only this RSSI and the SSID
	 * "office". No broadcast is sent, so the client notices the value only at its next read of the
	 * connection info.
	 */
	private void setRssi(int rssi) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(rssi);
		shadowOf(info).setSSID("office");
		WifiManager wifi = (WifiManager) harness.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Starts the engine and the network monitor service the SipService starts, as Android does. */
	private void start() throws Exception {
		startRegistered();
		// buildService(...).create() runs only the service's onCreate; the service is neither
		// started nor bound by this call.
		Robolectric.buildService(NetworkManagerService.class).create();
	}

	private int registers() {
		// Tests read this before a step and wait for it to grow, so only REGISTERs sent after that
		// step matter, not the absolute number.
		return harness.pbx.received("REGISTER").size();
	}

	/** Lets the RSSI check run (once a minute) until the condition holds. */
	private boolean awaitRssiChecks(BooleanSupplier done) {
		// At most five rounds, each advancing the main looper's clock by one minute (running what
		// falls due in it) and then pumping for up to 5000. If the condition holds after the
		// second round, the loop stops there, having covered two simulated minutes.
		for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
			harness.pump(done, 5000);
		}
		// The condition is read once more, so a result that came true during the last pump still
		// counts.
		return done.getAsBoolean();
	}

	/** Wi-Fi comes (moved to Wi-Fi), goes with no other network (dropped), mobile data comes (back). */
	@Test
	public void registrationFollowsTheNetwork() throws Exception {
		// Set before start, so the first registration is made over mobile data and reports GPRS.
		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		start();
		assertTrue(service.registrationStateMachine.connectionParams.isGprs());

		// Counted before the switch, so the wait below needs a new REGISTER, not one sent earlier.
		int before = registers();
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		// All three conditions must hold in the same check, so the wait ends only when a new
		// REGISTER has gone out, the params report WLAN, and the machine is back in
		// STATE_REGISTERED.
		assertTrue(harness.pump(() -> registers() > before && service.registrationStateMachine.connectionParams.isWlan()
				&& RegistrationStateMachine.STATE_REGISTERED.equals(service.registrationStateMachine.getStateName()), 20000));

		// With no network, no new REGISTER can be counted on, so the wait is on the state name
		// instead.
		switchNetwork(-1);
		assertTrue(harness.pump(() -> RegistrationStateMachine.STATE_NOT_CONNECTED.equals(
				service.registrationStateMachine.getStateName()), 20000));
		assertFalse(SipService.isRegistered());

		// Counted after the drop, so only a REGISTER sent once mobile data returns makes the count
		// grow.
		int dropped = registers();
		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		assertTrue(harness.pump(() -> registers() > dropped, 20000));
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTERED));
		assertTrue(service.registrationStateMachine.connectionParams.isGprs());
	}

	/** Weak Wi-Fi re-REGISTERs with X-Jalreto-InfoREG, strong Wi-Fi registers fully again. */
	@Test
	public void wifiSignalSwitchesInfoReg() throws Exception {
		// A strong signal is set before start, so the first registration is a full one.
		setRssi(-50);
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		start();
		// get(registers() - 1) is the last REGISTER received; it throws if none has arrived.
		assertNull(harness.pbx.received("REGISTER").get(registers() - 1).header("X-Jalreto-InfoREG"));

		// A weak signal, set without any broadcast; only the periodic check that awaitRssiChecks
		// lets run can notice it.
		setRssi(-99);
		// Waiting on both isInfoReg and the registered state ends the wait only after the
		// re-REGISTER is answered, not merely when the flag flips.
		assertTrue(awaitRssiChecks(() -> service.isInfoReg() && RegistrationStateMachine.STATE_REGISTERED.equals(
				service.registrationStateMachine.getStateName())));
		List<PbxStandIn.Received> registers = harness.pbx.received("REGISTER");
		assertNotNull(registers.get(registers.size() - 1).header("X-Jalreto-InfoREG"));

		// A strong signal again; the wait below needs the flag cleared and the machine registered.
		setRssi(-40);
		assertTrue(awaitRssiChecks(() -> !service.isInfoReg() && RegistrationStateMachine.STATE_REGISTERED.equals(
				service.registrationStateMachine.getStateName())));
		registers = harness.pbx.received("REGISTER");
		assertNull(registers.get(registers.size() - 1).header("X-Jalreto-InfoREG"));
		// back on the network the other tests start from
		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		// Waits on NetworkMonitor's own static flag, so the monitor itself has seen the switch,
		// not only the shadow.
		assertTrue(harness.pump(NetworkMonitor::isMobileDataConnected, 20000));
	}
}
