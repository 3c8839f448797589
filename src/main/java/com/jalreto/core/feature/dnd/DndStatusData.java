/*
 * Two sources feed the state. apply() takes the PBX's report, records it in a static flag and
 * passes it to AppUtils.setDndEnabled. setActivated() requests the enable or disable code URL and
 * stores whatever state the controller's reply names. isChanged() lets callers skip work when the
 * PBX sends the same status text again. All state is static and shared by every instance.
 */
package com.jalreto.core.feature.dnd;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.FmcHttpClient;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * The user's do-not-disturb state at the PBX, kept in DNDStatusSettings/dnd_active. It is written
 * when the PBX reports the state (apply) and when DND is switched over the controller's HTTPS
 * interface (toggle, setActivated).
 */
public final class DndStatusData {

	private static final String TAG = "DndStatusData";

	/**
	 * Volatile so a value written by apply() is visible to readers on any thread. setActivated()
	 * never changes it, so it can differ from the stored state.
	 */
	private static volatile boolean activatedByServer = false;
	/**
	 * Read and written only inside the synchronized isChanged().
	 */
	private static String lastStatus = null;

	public DndStatusData() {
	}

	/**
	 * The stored DND state.
	 */
	public final boolean isActivated() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "DNDStatusSettings", "dnd_active");
	}

	/**
	 * The DND state the PBX reported last.
	 */
	public static boolean isActivatedByServer() {
		return activatedByServer;
	}

	/**
	 * A DND state reported by the PBX.
	 */
	public static void apply(boolean active) {
		activatedByServer = active;
		AppUtils.setDndEnabled(active);
	}

	/**
	 * Whether the status text differs from the one received before.
	 */
	public static synchronized boolean isChanged(String status) {
		// Null counts as a value of its own. For example, "a" then "a" gives false, then null
		// gives true, and null again gives false.
		boolean changed = (status == null) ? (lastStatus != null) : !status.equals(lastStatus);
		lastStatus = status;
		return changed;
	}

	/**
	 * Switches DND to the opposite of the stored state. Blocks on the HTTPS request: call it off
	 * the UI thread.
	 */
	public final void toggle() {
		// The stored value decides the direction, not the PBX's last report.
		setActivated(!isActivated());
	}

	/**
	 * Asks the controller to switch DND on or off. The reply "Enabled ##" or "Disabled ##" is
	 * stored; any other reply or a failed request leaves the stored state unchanged.
	 *
	 * @return true when the controller confirmed the requested state
	 */
	public static boolean setActivated(boolean enable) {
		String url = enable ? AppUtils.getDndEnableCode() : AppUtils.getDndDisableCode();
		FmcHttpClient client = new FmcHttpClient(url, null, null, null, ClientSettings.isSslVerifyEnabled());
		DownloadResult res = client.execute();
		if (!res.isSuccess()) {
			Logger.warn(TAG, "dnd feature via https failed");
			return false;
		}
		String content = client.getContent();
		Logger.log(TAG, ": " + res.getCode() + ", response msg: '" + content + "'");
		// The reply decides what is stored, not the request. Asking to enable but getting
		// "Disabled ##" stores false and returns false.
		if ("Enabled ##".equalsIgnoreCase(content)) {
			AppUtils.setDndEnabled(true);
			return enable;
		}
		if ("Disabled ##".equalsIgnoreCase(content)) {
			AppUtils.setDndEnabled(false);
			return !enable;
		}
		return false;
	}
}
