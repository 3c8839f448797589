/*
 * Builds one menu level as a filtered copy of FeatureManager.features, then answers per-row
 * questions by position, each delegating to the Feature at that index. reset does the filtering:
 * the main menu keeps non-in-call root features, and an internal menu keeps the siblings of the
 * window's first feature. Positions index this level's list, not the global vector.
 */
package com.jalreto.mcclient.gui.features;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.Feature;
import com.jalreto.util.FeatureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The features of one menu level, taken from {@link FeatureManager#features} (parents before
 * children). The main menu holds the activated out-call root features; an internal navigator (a
 * sub-menu) holds the features inside the window [first position, last position] of that list
 * that share the parent of the first one. The window is static: the navigator that opens a
 * sub-menu sets it for the navigator the sub-menu creates.
 */
final class FeatureMenuModel {

	private static final String TAG = "FeatureMenuModel";

	/**
	 * -1 means no window is set; reset then leaves an internal level empty.
	 */
	private static int firstPosition = -1;

	private static int lastPosition = -1;

	private final boolean internal;

	private final ArrayList featureList = new ArrayList();

	FeatureMenuModel(NavigatorType type, boolean internal) {
		this.internal = internal;
		// The constructor fills the list at once, so setPositions must come before an internal
		// model is built.
		reset();
	}

	static int getFirstPosition() {
		return firstPosition;
	}

	static int getLastPosition() {
		return lastPosition;
	}

	static void setPositions(int first, int last) {
		firstPosition = first;
		lastPosition = last;
	}

	/** Reads the menu level again from the loaded features (loading them first if needed). */
	final void reset() {
		featureList.clear();
		// Loads the features on demand, so a model built before anything else loaded them still
		// sees them.
		if (!FeatureManager.featuresLoaded) {
			FeatureManager.initFeatures(null);
		}
		Vector all = FeatureManager.features;
		if (all == null) {
			return;
		}
		if (internal) {
			// An unset window, or one ending past the end of the vector, leaves the level empty.
			if (firstPosition < 0 || lastPosition >= all.size()) {
				return;
			}
			// For example, window [5, 9] with parent 12 at position 5 keeps only the rows in 5..9
			// whose parent is 12, which skips grandchildren lying in that range.
			long parentId = ((Feature) all.get(firstPosition)).getParentCommandId();
			for (int i = firstPosition; i <= lastPosition; i++) {
				Feature feature = (Feature) all.get(i);
				if (feature.getParentCommandId() == parentId) {
					featureList.add(feature);
				}
			}
		} else {
			for (int i = 0; i < all.size(); i++) {
				Feature feature = (Feature) all.get(i);
				// Main level: every root feature except those that FeatureManager classes as
				// in-call, kept in vector order.
				if (feature.isRoot() && !isInCallFeature(feature)) {
					featureList.add(feature);
				}
			}
		}
	}

	private static boolean isInCallFeature(Feature feature) {
		try {
			return FeatureManager.isInCall(feature.getFeatureType());
		} catch (IllegalStateException e) {
			Logger.warn(TAG, "feature " + feature.getCommandId() + ": " + e.getMessage());
			return false;
		}
	}

	/** The DTMF codes of this level, by position. */
	final List getFeatureNames() {
		ArrayList names = new ArrayList(featureList.size());
		for (int i = 0; i < featureList.size(); i++) {
			// Rows come out in featureList order, so index i here matches position i in the other
			// accessors.
			names.add(getDtmfSequence(i));
		}
		return names;
	}

	final ArrayList getFeatureList() {
		return featureList;
	}

	final int getFeatureCount() {
		return featureList.size();
	}

	/**
	 * pos must lie in 0..getFeatureCount()-1; otherwise ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	final Feature getFeatureAt(int pos) {
		return (Feature) featureList.get(pos);
	}

	final long getFeatureId(int pos) {
		return getFeatureAt(pos).getCommandId();
	}

	final String getDtmfSequence(int pos) {
		return getFeatureAt(pos).getDtmfSequenceString();
	}

	final boolean hasChildren(int pos) {
		// Looks for children in the whole FeatureManager.features vector, not only in this level.
		return !Feature.findChildren(getFeatureAt(pos), FeatureManager.features).isEmpty();
	}

	final boolean isNavigable(int pos) {
		// Gives the same answer as hasChildren and hasDtmfSubfeatures.
		return hasChildren(pos);
	}

	final boolean hasDtmfSubfeatures(int pos) {
		return hasChildren(pos);
	}

	final boolean isRootFeature(int pos) {
		return getFeatureAt(pos).isRoot();
	}

	/** The feature needs input first: a number before or after its sequence, or a date or time. */
	final boolean isActionable(int pos) {
		Feature feature = getFeatureAt(pos);
		return feature.isSequencePrefixed() || feature.isSequenceSuffixed()
				|| feature.hasDateFormat() || feature.hasDateDdMmFormat()
				|| feature.hasTimeFormat() || feature.hasTimeMmHhFormat();
	}

	final boolean requiresTakeNumber(int pos) {
		return getFeatureAt(pos).hasTakeNumber();
	}

	final boolean isDeskNumberFeature(int pos) {
		return getFeatureAt(pos).hasDeskNumber();
	}

	final boolean isSpecialFeature(int pos) {
		return getFeatureAt(pos).hasFastForwardNumber();
	}

	/** Date as DDMM (date picker format 2). */
	final boolean hasSubMenu(int pos) {
		return getFeatureAt(pos).hasDateDdMmFormat();
	}

	/** Date as MMDD (date picker format 1). */
	final boolean isDialNumberFeature(int pos) {
		return getFeatureAt(pos).hasDateFormat();
	}

	/** Time as HHMM (time picker format 1). */
	final boolean isFeatureWithNumber(int pos) {
		return getFeatureAt(pos).hasTimeFormat();
	}

	/** Time as MMHH (time picker format 2). */
	final boolean isDtmfFeature(int pos) {
		return getFeatureAt(pos).hasTimeMmHhFormat();
	}
}
