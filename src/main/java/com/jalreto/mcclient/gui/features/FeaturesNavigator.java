package com.jalreto.mcclient.gui.features;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.Feature;
import com.jalreto.util.FeatureManager;
import com.jalreto.util.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Facade for the feature list on the main screen. It delegates requests to {@link
 * FeatureMenuModel} and executes the results.
 *
 */
public final class FeaturesNavigator {

	private static final String LOG_TAG = "FeaturesNavigator";

	/**
	 * Underlying feature navigator.
	 */
	private final FeatureMenuModel navigator;

	/**
	 * Reference to application context.
	 */
	private final Context context;

	/**
	 * Creates a new FeatureNavigator instance.
	 *
	 * @param context
	 *    Application context.
	 * @param navigatorType
	 *    Type of navigator (REQUIRED).
	 */
	public FeaturesNavigator(Context context, NavigatorType navigatorType) {
		this(context, navigatorType, false);
	}

	/**
	 * Creates a new FeatureNavigator instance.
	 *
	 * @param context
	 *    Application context.
	 * @param navigatorType
	 *    Type of navigator (REQUIRED).
	 * @param isInternalNavigator
	 *    Passed on to the underlying feature model.
	 */
	public FeaturesNavigator(Context context, NavigatorType navigatorType, boolean isInternalNavigator) {
		this.context = context;
		this.navigator = new FeatureMenuModel(navigatorType, isInternalNavigator);
	}

	/**
	 * Returns the mapped Feature name according to the application locale.
	 *
	 * @param keyId
	 *    Menu feature ID to be mapped.
	 * @return The localized name, or an empty string if it can't be resolved.
	 */
	private String getFeatureName(long keyId) {
		// Returns "" when the id has no resolvable string resource.
		String res = "";
		try {
			res = context.getString(AppUtils.getStringResId((int)keyId));
		} catch (final Exception e) {
			AppUtils.logException(LOG_TAG, e);
		}
		return res;
	}

	/**
	 * Send DTMF tones; a RemoteException is caught and logged.
	 *
	 * @param dtmf
	 *    DTMF sequence to be sent.
	 */
	public static final void sendDtmf(String dtmf, int duration) {
		if (AppUtils.isEmpty(dtmf)) {
			AppUtils.log(LOG_TAG, "sendDTMF(): provided DTMF sequence is null or empty! Aborting...", LogLevel.ERROR);
		} else {
			try {
				Logger.log(LOG_TAG, "Sending dtmf: '" + dtmf + "'");
				SipServiceWrapper.getInstance().getService().sendDtmf(dtmf, duration);
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Returns the ID matching the given DTMF sequence.
	 *
	 * @param dtmf
	 *   DTMF sequence to be matched.
	 *
	 * @return Feature ID.
	 */
	public static final long getFeatureIdFromDtmf(String dtmf) {
		// -1 when no feature matches the code, which never matches a permission map key taken from
		// a real command id.
		long cmdId = -1;
		Feature feature = FeatureManager.findFeatureByCode(dtmf);
		if (null != feature) {
			cmdId = feature.getCommandId();
		}
		return cmdId;
	}

	/**
	 * Open mc client dialtacts activity
	 */
	private static void openDialtacts(boolean keepInSequence) {
        // The flag is set before the activity starts so DialtactsActivity can read it on launch.
        DialtactsActivity.sRedirectRequested = keepInSequence;
        Intent intent = new Intent(SipService.getInstance(), DialtactsActivity.class);
        // NEW_TASK is needed because the activity starts from the service context, not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SipService.getInstance().startActivity(intent);
    }

	/**
	 * Launch dial number(insert dtmf with phone#)
	 * @param feature
	 */
	static final void dialFeature(Feature feature) {
		SipServiceWrapper.getInstance().placeCall(
				feature.getDtmfSequenceString(),
				feature.isSequencePrefixed(),
				feature.getTerminatedFlag());
	}

	private static void sendFeatureDtmf(Feature feature) {
		sendDtmf(feature.getDtmfSequenceString(), feature.getTerminatedFlag());
	}

	/**
	 * Returns the number placeholder contained in the feature's DTMF sequence.
	 * @param feature
	 * @return The placeholder name, or an empty string if there is none.
	 */
	private static String getFeatureVariable(Feature feature) {
		String formatStr = "";
		String dtmfSequence = feature.getDtmfSequenceString();
		// Check order matters, because "FASTFORWARDNUMBER", "DESKNUMBER" and "TAKENUMBER" all
		// contain "NUMBER". The specific names are tested first, and "NUMBER" is the fallback.
		if (!AppUtils.isEmpty(dtmfSequence) && dtmfSequence.toUpperCase().contains("NUMBER")) {
			if (dtmfSequence.toUpperCase().contains("FASTFORWARDNUMBER"))
				formatStr = "FASTFORWARDNUMBER";
			else if (dtmfSequence.toUpperCase().contains("DESKNUMBER"))
				formatStr = "DESKNUMBER";
			else if (dtmfSequence.toUpperCase().contains("TAKENUMBER"))
				formatStr = "TAKENUMBER";
			else
				formatStr = "NUMBER";
		}
		return formatStr;
	}

	public final List getFeatureNames() {
		return navigator.getFeatureNames();
	}

	private static int getFirstPosition() {
		return FeatureMenuModel.getFirstPosition();
	}

	private static int getLastPosition() {
		return FeatureMenuModel.getLastPosition();
	}

	private void openSubMenuIfAny(int pos) {
		if (navigator.hasChildren(pos)) {
			openSubMenu(pos);
		}
	}

	private void openSubMenu(int pos) {
		// The sub-menu's navigator shows the window of the children in the feature list.
		Vector children = Feature.findChildren(navigator.getFeatureAt(pos), FeatureManager.features);
		setFirstPosition(FeatureManager.features.indexOf(children.firstElement()));
		setLastPosition(FeatureManager.features.indexOf(children.lastElement()));
		final Intent intent = new Intent("com.jalreto.mcclient.gui.features.FEATURES_MENU_ACTIVITY");
		// The extra carries the title of the selected feature, which the sub-menu shows.
		intent.putExtra("com.jalreto.mcclient.gui.features.EXTRA_PARENT_FEATURE", getFeatureTitle(pos));
		context.startActivity(intent);
	}

	public void onFeatureSelected(int pos) {
		try {
			if (!navigator.isNavigable(pos)) {
				// leaf feature
				onLeafFeatureSelected(pos);
			} else {
				// navigation feature
				openSubMenuIfAny(pos);
			}
		} catch (final Exception e) {
			Logger.logException(e);
		}
	}

	public final ArrayList getFeatureList() {
		return navigator.getFeatureList();
	}

	private void onLeafFeatureSelected(int pos) {
			Logger.log("onLeafFeatureSelected@FeatureNavigator", "isFeatureWithNumber");
			// Actionable leaves do nothing here; they need a dialog or dialer and are handled by
			// the caller.
			if (!navigator.isActionable(pos)) {
				executeLeafFeature(pos);
			}
	}

	final void selectFeature(int pos) {
		dialFeature(navigator.getFeatureAt(pos));
	}

	public final void executeLeafFeature(int pos) {
		sendFeatureDtmf(navigator.getFeatureAt(pos));
	}

	/**
	 * Executes the given feature.
	 * @param feature
	 */
	public final void executeFeature(Feature feature) {
		try {

			// Set before any work and never cleared in this method, even when an exception is
			// caught.
			SipService.callLocked = true;
			Logger.warn(LOG_TAG, "getFeatureVariableFromDTMF(feature): " + getFeatureVariable(feature));
			Logger.log(LOG_TAG, "getDtmfSeq is:"+feature.getDtmfSequenceString());
			// The feature's own DTMF sequence is not used in this branch: a fixed "**47NUMBER"
			// template is filled with the desk number.
			if ("DESKNUMBER".equalsIgnoreCase(getFeatureVariable(feature))
					|| "FASTFORWARDNUMBER".equalsIgnoreCase(getFeatureVariable(feature))) {
				String deskphoneNumber = null;
				try {
					deskphoneNumber = ClientSettings.getDeskPhoneNumber();
				} catch (Exception e) {
					Logger.logException(e);
				}
			   // Without a desk number, the call is placed, "**41" is sent, and the dialer opens
			   // in redirect mode.
			   if(AppUtils.isEmpty(deskphoneNumber) || "to set".equals(deskphoneNumber)) {
					SettingsStore.setDeskPhone(context, "to set");
					dialFeature(feature);
					SipService.getInstance().sendDtmf("**41", -1);
					openDialtacts(true);
			   }
			   else {
				    Logger.log(LOG_TAG, "deskphoneNumber is:"+deskphoneNumber);
				    String toSend;
					// Replace the generic text with the desk phone number from the configuration
			    	toSend = FeatureFormatter.format("**47NUMBER", deskphoneNumber, true);
					SipServiceWrapper.getInstance().getService().sendDtmf(toSend, -1);
			   }
			} else if ((feature.isSequenceSuffixed() || feature.isSequencePrefixed())
					&& !feature.hasTakeNumber() && !feature.hasVoiceMailNumber()) {
				dialFeature(feature);
				Logger.log("FeatureNavigator", "going to show number dialog......");
				// Only prefixed sequences send "**41" and ask the dialer to keep the sequence;
				// suffixed ones just open the dialer.
				if (feature.isSequencePrefixed()) {
					SipService.getInstance().sendDtmf("**41", -1);
					openDialtacts(true);
				} else {
					openDialtacts(false);
				}
			} else {
				sendFeatureDtmf(feature);
			}
		} catch (final Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Reset the navigator
	 */
	public final void resetNavigator() {
		if (navigator != null)
			navigator.reset();
	}

	public final Feature getFeatureAt(int pos) {
		return navigator.getFeatureAt(pos);
	}

	public final String getFeatureTitle(int pos) {
		return getFeatureDisplayName(navigator.getDtmfSequence(pos));
	}

	public final boolean isRootFeature(int pos) {
		boolean result = false;
		try {
			result = navigator.isRootFeature(pos);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return result;
	}

	public final boolean isNavigable(int pos) {
		boolean result = false;
		try {
			result = navigator.isNavigable(pos);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return result;
	}

	public final int getFeatureCount() {
		return navigator.getFeatureCount();
	}

	public final long getFeatureId(int pos) {
		return navigator.getFeatureId(pos);
	}

	public final String getFeatureDisplayName(String featureCode) {
		// Falls back to the raw code when no feature matches or the resource lookup fails or is
		// empty.
		String name = null;
		Feature feature = FeatureManager.findFeatureByCode(featureCode);
		if (null != feature) {
			long keyId = feature.getCommandId();
			try {
				name = context.getString(AppUtils.getStringResId((int)keyId));
			} catch (final Exception e) {
				// Ignore it.
			}
		}
		//If we can't find, just display the original code instead
		if (AppUtils.isEmpty(name)) {
			name = featureCode;
		}
		return name;
	}

	private String getFeatureDtmfKey(int pos) {
		return navigator.getDtmfSequence(pos);
	}

	private String getDtmfSequence(int pos) {
		return navigator.getDtmfSequence(pos);
	}

	public final boolean requiresTakeNumber(int pos) {
		return navigator.requiresTakeNumber(pos);
	}

	public final boolean isDeskNumberFeature(int pos) {
		return navigator.isDeskNumberFeature(pos);
	}

	public final boolean isSpecialFeature(int pos) {
		return navigator.isSpecialFeature(pos);
	}

	public final boolean hasSubMenu (int pos) {
		return navigator.hasSubMenu(pos);
	}

	public final boolean isDialNumberFeature (int pos){
		return navigator.isDialNumberFeature(pos);
	}

	private boolean hasDtmfSubfeatures(int pos) {
		return navigator.hasDtmfSubfeatures(pos);
	}

	public final boolean isFeatureWithNumber(int pos) {
		return navigator.isFeatureWithNumber(pos);
	}

	public final boolean isActionable(int pos) {
		return navigator.isActionable(pos);
	}

	public final boolean isDtmfFeature(int pos) {
		return navigator.isDtmfFeature(pos);
	}

	/**
	 * Both setters rewrite the static pair shared through FeatureMenuModel, so the change affects
	 * every navigator.
	 */
	private static void setFirstPosition(int pos) {
		FeatureMenuModel.setPositions(pos, FeatureMenuModel.getLastPosition());
	}

	private static void setLastPosition(int pos) {
		FeatureMenuModel.setPositions(FeatureMenuModel.getFirstPosition(), pos);
	}
}
