/*
 * A plain ArrayAdapter over the given names and row layout that also keeps a reference to the
 * owning FeaturesMenuFragment.
 */
package com.jalreto.mcclient.gui.features;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of the main-screen features list: one display name per row.
 */
final class FeatureListAdapter extends ArrayAdapter {

	final FeaturesMenuFragment fragment;

	FeatureListAdapter(FeaturesMenuFragment fragment, Context context, int layout, List names) {
		super(context, layout, names);
		this.fragment = fragment;
	}
}
