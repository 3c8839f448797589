package com.jalreto.mcclient.gui.features;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.aastra.AastraDatePicker;
import com.jalreto.mcclient.gui.aastra.AastraTimePicker;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.widget.WidgetStatusService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.Feature;
import com.jalreto.util.FeatureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main-screen feature list. Rows are display names; a click is matched back to a navigator
 * position by comparing titles, so two features with the same display name both run.
 */
public class FeaturesMenuFragment extends SherlockListFragment {

	private static final String LOG_TAG = "FeaturesMenuFragment";

	/**
	 * Holds display names, not DTMF codes, after reloadFeatures; entries denied in the permission
	 * map are dropped, so list indices need not equal navigator positions.
	 */
	private final List features = new ArrayList();

	/**
	 * Cached features count.
	 */
	private int featureCount = 0;

	private FeaturesNavigator navigator;

	/**
	 * Array adapter for list view.
	 */
	private ArrayAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retained across configuration changes, so fields outlive the activity; navigator and
		// adapter are rebuilt in onResume for the new activity.
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feature_screen, container, false /* attachToRoot */);
	}

	@Override
	public void onDestroy() {
		// Cleared so the retained fragment drops the navigator, which holds the old activity as
		// its context.
		navigator = null;
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Position indexes the filtered display list, so the name, not the index, is used to find
		// the navigator entry.
		String selectedFeature = (String) features.get(position);

		// No break after a match: every navigator entry whose title equals the clicked name is
		// handled.
		for (int i = 0; i < featureCount; i++) {
			String featureName = "unknown";
			try {
				// On failure the title stays "unknown", which matches no row unless a feature is
				// really named so.
				featureName = navigator.getFeatureTitle(i);
			} catch (final Exception e) {
				Logger.logException(e);
			}

			boolean match = selectedFeature.equals(featureName);
			if (!match) {
				continue;
			}

			if (!navigator.isNavigable(i)) {
				// leaf feature
				long selectedId = navigator.getFeatureId(i);
				Logger.debug(LOG_TAG, "onListItemClick(): pos = " + i + ", selected feature: " + featureName);
				Logger.debug(LOG_TAG, "mNavigator.getFeatureIDFromDTMF(pos): " + selectedId);

				// Feature id 4 opens feature setup, and the chain below still runs for it.
				if (selectedId == 4L) {
					AppUtils.promptDeskNumber(getActivity());
				}

				// if the feature is to call voicemail, then handle in this way
				if(AppUtils.isVoiceMailFeature(selectedId)) {
					Logger.log(LOG_TAG, "onListItemClick1: position = " + i + ", featureName: " + featureName);
					try {
						SipService.getInstance().callVoicemail();	// just make the voicemail call
					}
					catch (IllegalStateException e) {
						Logger.warn(LOG_TAG, "onListItemClick(): exception while trying to call voice mail.");
						Logger.logException(e);
					}
				}

				// if the feature requires the take number, then pass in the configured Take
				// Number, or, prompt if there is none
				else if (navigator.requiresTakeNumber(i)) {
					Logger.debug(LOG_TAG, "get the take number from config, if not set,then type the number inside");
					String takeNumberStr = null;
					try {
						takeNumberStr = ClientSettings.getTakeNumber();
					} catch (Exception e) {
						Logger.logException(e);
					}
					// With no take number configured the user is prompted and nothing is sent;
					// otherwise the "TAKENUMBER" placeholder is replaced in the DTMF string.
					if (AppUtils.isEmpty(takeNumberStr)) {
						AppUtils.promptTakeNumber(getActivity());
					} else {
						Feature feature = navigator.getFeatureAt(i);
						String toSend = feature.getDtmfSequenceString().replace("TAKENUMBER", takeNumberStr);
						FeaturesNavigator.sendDtmf(toSend, feature.getTerminatedFlag());
					}
				}

				// If the feature requires the desk phone number, then pass in whatever is in config
				else if (navigator.isDeskNumberFeature(i) || navigator.isSpecialFeature(i)) {
					Feature feature = navigator.getFeatureAt(i);
					String deskphoneNumber = null;
					try {
						deskphoneNumber = ClientSettings.getDeskPhoneNumber();
					} catch (Exception e) {
						Logger.logException(e);
					}
					Logger.log("FeaturesNavigator", "deskphoneNumber is:" + deskphoneNumber);
					// Stores "to set" as the desk number; that placeholder still counts as not configured here.
					if (AppUtils.isEmpty(deskphoneNumber) || "to set".equals(deskphoneNumber)) {
						// No desk phone number configured: mark it as to be set and let the user dial
						SettingsStore.setDeskPhone(AppUtils.getContext(), "to set");
						 navigator.dialFeature(feature);
						 openDialtacts();
					}
					else {
						Logger.log("FeaturesNavigator", "deskphoneNumber is:" + deskphoneNumber);
						// Replace the generic text with the desk phone number from the configuration
						if (feature.getDtmfSequenceString().contains("DESKNUMBER"))
							FeaturesNavigator.sendDtmf(feature.getDtmfSequenceString().replace("DESKNUMBER", deskphoneNumber), feature.getTerminatedFlag());
						else if (feature.getDtmfSequenceString().contains("FASTFORWARDNUMBER"))
							FeaturesNavigator.sendDtmf(feature.getDtmfSequenceString().replace("FASTFORWARDNUMBER", deskphoneNumber), feature.getTerminatedFlag());
					}
				}
				// If the feature requires a dialog window to prompt user for further action(i.e. dial/call), display the dialog
				else if(navigator.isActionable(i)) {
					Logger.log(LOG_TAG, "onListItemClick2: pos = " + i + ", featureName: " + featureName);
					// Places the feature call before any picker or dialer is opened; the picker
					// format codes (2, 1) are passed as they stand.
					navigator.selectFeature(i);
					if (navigator.hasSubMenu(i)) {
						openDatePicker(2);
					} else if (navigator.isDialNumberFeature(i)) {
						openDatePicker(1);
					} else if (navigator.isFeatureWithNumber(i)) {
						openTimePicker(1);
					} else if (navigator.isDtmfFeature(i)) {
						openTimePicker(2);
					} else {
						Logger.log(LOG_TAG, "going to show dialog......");
						// Assumes the id fits an int and that FeatureManager knows it; a null
						// result would throw here.
						Feature feature = FeatureManager.findFeature((int) selectedId);
						// Prefer the localized title; fall back to the feature's own display name
						int titleResId = AppUtils.getStringResId((int) feature.getCommandId());
						String title;
						// A resource id of -1 means no localized title, so the descriptor's
						// display name is used; an empty localized string falls back the same way.
						if (titleResId != -1) {
							title = getString(titleResId);
						} else {
							title = null;
						}
						if (!AppUtils.isNotEmpty(title)) {
							title = feature.getDisplayName();
						}
						MCClient.numberEntryTitle = title;
						openDialtacts();
					}
				}
				// If the feature does not require the further action, send the dtmf string
				else {
					// Runs before every plain DTMF send and also before the HTTPS path.
					AppUtils.trace();

					// The DND features may be executed via HTTPS on a background thread when allowed and enabled
					if (selectedId == 116L || selectedId == 117L) {
						if (AppUtils.isFeatureEnabled("dnd feature via https") && AppUtils.isHttpsEnabled()) {
							// Network work goes to a separate thread so the click handler does not
							// block the UI thread.
							new Thread(new HttpsFeatureExecutor(this, selectedId), "HTTPSFeatureExecutor").start();
						}
						else {
							navigator.executeLeafFeature(i);
						}
					}

					else {
						navigator.executeLeafFeature(i);
					}

					Logger.log(LOG_TAG, "onPreferenceTreeClick3: i =" + i + "featureName: " +featureName + "featureNavigator.isRootFeature(i): " + navigator.isRootFeature(i));
				}
			} else {
				// navigation feature
				navigator.onFeatureSelected(i);
			}
		}
	}

	private void openTimePicker(int formatType) {
		final Intent intent = new Intent(getActivity(), AastraTimePicker.class);
		intent.putExtra("com.jalreto.mcclient.AastraTimePicker.Format", formatType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void openDatePicker(int formatType) {
        final Intent aastraDatePicker = new Intent(getActivity(), AastraDatePicker.class);
        aastraDatePicker.putExtra("com.jalreto.mcclient.AastraDatePicker.Format", formatType);
        aastraDatePicker.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(aastraDatePicker);
	}

	private void openDialtacts() {
		MCClient.numberEntryMode = true;
		final Intent intent = new Intent(getActivity(), DialtactsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}

	@Override
	public void onResume() {
		// Rebuilt on each resume because onDestroy clears it and the host activity may have
		// changed.
		navigator = new FeaturesNavigator(getActivity(), NavigatorType.MAIN_SCREEN_NAVIGATOR);

		// Cast assumes the host activity is MCClient; any other host throws ClassCastException.
		final Map featurePermissions =
			((MCClient) getActivity()).getStatusMap();
		reloadFeatures(featurePermissions);

        // Populate list adapter
        adapter = new FeatureListAdapter(this, getActivity(),
        		AppUtils.isLightTheme() ? R.layout.feature_list_item : R.layout.feature_list_item_theme_black, features);
		setListAdapter(adapter);

		// Lock the list if feature request is in progress
		if (AppUtils.isFeatureListLocked()) {
			getListView().setEnabled(false);
		}

		// Now call superclass implementation
		super.onResume();
	}

    @Override
	public void onStart() {
		super.onStart();

		// Keep lock state updated
		if (WidgetStatusService.getFeaturesPending() == true) {
			WidgetStatusService.setFeaturesPending(false);
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	/**
	 * Call when permission map has changed to get the updated menu item list.
	 *
	 * @param map
	 *            Mapping of features with permissions.
	 */
	private void reloadFeatures(Map map) {

		features.clear();

		features.addAll(navigator.getFeatureNames());

		// Walks backwards so that remove(i) does not shift entries still to be visited.
		for (int i = features.size() - 1; i >= 0; i--) {
			String name = (String) features.get(i);
			long featureID = FeaturesNavigator.getFeatureIdFromDtmf(name);
			// Lookup uses a boxed Long key; a map keyed by Integer would never match and would
			// keep every feature.
			if (map != null && map.get(featureID) != null
					&& (Boolean) map.get(featureID) == false) {
				// The feature is not entitled for, or is not
				// provisioned and hence it should be removed.
				Logger.debug(LOG_TAG, "removed feature from list: "+name);
				features.remove(i);
			} else {
				// Replace the DTMF sequence with the descriptive key
				features.set(i, navigator.getFeatureDisplayName((String) features.get(i)));
			}
		}

		featureCount = navigator.getFeatureCount();

		// Update the list view
		if (adapter != null) {
			// Null on the first call, since onResume builds the adapter after reloading.
			adapter.notifyDataSetChanged();
		}
	}

}
