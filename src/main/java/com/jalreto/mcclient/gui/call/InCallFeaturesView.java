/*
 * Shows a call card's list of in-call features and applies the feature the user picks. setup binds
 * the child views and the adapter, then starts a worker thread. That thread loads features from
 * FeatureManager, drops Handover when its conditions fail, picks the primary and secondary
 * features, and posts a ListUpdater to the UI thread through the call card. Applying any feature,
 * whether from a list click or from applyPrimary/applySecondary, calls FeatureManager.apply and
 * starts a new worker load, so the list and both picks are refreshed after each action. setup must
 * run before any load, because the worker and the updater use the call card and the views it
 * stores.
 */
package com.jalreto.mcclient.gui.call;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.features.FeatureCallCounter;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.util.Feature;
import com.jalreto.util.FeatureManager;

import java.util.ArrayList;
import java.util.Iterator;

public class InCallFeaturesView extends FrameLayout implements AdapterView.OnItemClickListener {

    private final static String TAG = "InCallFeaturesView";

    LayoutInflater inflater;

    View loadingView;

    TextView unavailableView;

    private ListView featuresList;

    CallCard callCard;

    /**
     * Written by pickFeatures on a loader thread and read on the UI thread by applyPrimary,
     * hasPendingPrimary and applySecondary; both stay unchanged when a load fails before picking.
     */
    Feature primaryFeature;
    Feature secondaryFeature;

    /**
     * Rows of the list, replaced only on the UI thread by ListUpdater with a copy of the loaded
     * list; it stays null until the first non-empty load.
     */
    ArrayList features;

    BaseAdapter adapter;

    /**
     * Stays false until the first ListUpdater has run, so applyPrimary and applySecondary do
     * nothing while the first load is still pending.
     */
    boolean ready = false;

    public InCallFeaturesView(Context context) {
        super(context);
    }

    public InCallFeaturesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InCallFeaturesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Apply feature.
     *
     * @param feature the feature
     */
    private void applyFeature(Feature feature) {
        // The reload started right after the apply lets the list and the primary/secondary picks
        // reflect the state the feature leaves behind.
        FeatureManager.apply(feature);
        startFeaturesUpdate();
    }

    /**
     * Runnable that loads the features then updates the UI.
     */
    private class LoaderTask implements Runnable {

        public void run() {
            loadFeatures();
        }
    }

    /**
     * Runnable that updates the list UI.
     */
    private class ListUpdater implements Runnable {

        private ArrayList list;

        public ListUpdater(ArrayList list) {
            this.list = list;
        }

        public void run() {
            ready = true;
            // the hold button shows whether the primary action is now the unhold
            callCard.updateHoldButton();

            // An empty result keeps the old features in the adapter but hides the list and shows
            // the unavailable text instead.
            if (list.size() > 0) {
                // ArrayList.clone makes a shallow copy, so a later worker load that builds its own
                // list cannot change the rows the adapter is showing.
                InCallFeaturesView.this.features = (ArrayList) list.clone();

                unavailableView.setVisibility(View.GONE);

                adapter.notifyDataSetChanged();
                // The loading view is hidden only on the first non-empty load; later refreshes
                // just notify the adapter.
                if (featuresList.getVisibility() != View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                    featuresList.setVisibility(View.VISIBLE);
                }
            } else {
                loadingView.setVisibility(View.GONE);
                unavailableView.setVisibility(View.VISIBLE);
                featuresList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Load features and filter them.
     */
    private void loadFeatures() {

        // Stays null when initialisation or getFeatures throws; an empty list is then posted, so
        // the UI still leaves the loading state and shows the unavailable text.
        ArrayList list = null;
        String phone = null;

        try {
            // The static flag makes initialisation happen once; later loads reuse what
            // FeatureManager already holds.
            if (!FeatureManager.featuresLoaded) {
                FeatureManager.initFeatures(getContext());
            }
            // Copying first means the removals below never touch FeatureManager's own list.
            list = (ArrayList) FeatureManager.getFeatures().clone();
            phone = ClientSettings.getSimNumber();
        } catch (Exception e) {
            Logger.logException(e);
        }

        // For example, with a SIM number set, one active call and no parked call the sum is 1, so
        // Handover stays unless the SIP service has a context but is not registered.
        if (list != null) {
            // Remove the Handover feature when its preconditions are not met
            if (phone == null || phone.length() == 0
                    || FeatureCallCounter.getCurrentActive() + FeatureCallCounter.getCurrentParked() <= 0
                    || (SipService.getContext() != null && !SipService.isRegistered())) {
                removeHandover(list);
            }
            pickFeatures(list);
        }

        if (list == null) {
            list = new ArrayList();
        }

        // loadFeatures runs on a worker thread, so all view changes are handed to the UI thread
        // here.
        callCard.runOnUiThread(new ListUpdater(list));
    }
    
    private static void removeHandover(ArrayList list)
    {
        try {
            // Iterator.remove is needed to delete entries while iterating, and every entry named
            // Handover is removed; an entry whose name lookup throws is logged and skipped.
            for (Iterator it = list.iterator(); it.hasNext();) {
                Feature feature = (Feature) it.next();
                try {
                    if ("Handover".equals(feature.getDisplayName())) {
                        it.remove();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

    }
    
    private void pickFeatures(ArrayList list)
    {
        if (list != null) {
            // A reload without these features must not keep the ones of an earlier list.
            primaryFeature = null;
            secondaryFeature = null;
            // Later matches overwrite earlier ones: with features 101, 104, 102 in that order, the
            // primary becomes the 102 feature and the secondary the 104 one.
            for (Object elem : list) {
                Feature feature = (Feature) elem;
                long commandId = feature.getCommandId();
                if (commandId == 101L || commandId == 102L) {
                    primaryFeature = feature;
                }
                if (commandId == 104L) {
                    secondaryFeature = feature;
                }

            }
            // Only the primary leaves the shown list; the secondary stays visible and clickable.
            // With no primary this removes nothing, since a null entry would already have thrown
            // in the loop above.
            list.remove(primaryFeature);
        }
        
    }

    /**
     * Runnable that updates features list using a worker thread.
     */
    private class UpdateTask implements Runnable {

        public void run() {
            loadFeatures();
        }

    }

    /**
     * Adapter that shows the loaded features.
     */
    private class InCallFeaturesAdapter extends BaseAdapter {

        public int getCount() {
            // Returns 0 before the first load has filled features.
            return features != null ? features.size() : 0;
        }

        public Object getItem(int position) {
            return features.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when it is already a TextView and inflates a new one only
            // otherwise.
            TextView text = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            text.setText(((Feature) features.get(position)).getDisplayName());
            return text;
        }
    }

    /**
     * Update feature list
     */
    public final synchronized void startFeaturesUpdate() {
        // Each call starts its own thread; synchronized only orders the thread starts, so loads
        // can overlap and the last ListUpdater to run decides what is shown.
        new Thread(new UpdateTask(), "FeaturesLoader-Update").start();
    }

    /**
     * Bring view in the initial state.
     *
     * @param callCard the call card.
     */
    public final void setup(CallCard callCard) {
        this.callCard = callCard;

        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        featuresList = (ListView) findViewById(R.id.call_card_incall_features_list);
        loadingView = findViewById(R.id.call_card_incall_features_loading);
        unavailableView = (TextView) findViewById(R.id.call_card_incall_features_unavailable);

        // The top-level adapter shows each feature with its icon and localised name.
        adapter = new com.jalreto.mcclient.gui.call.InCallFeaturesAdapter(this, (byte) 0);
        // The adapter has to be set before the loader thread starts, because ListUpdater calls
        // notifyDataSetChanged on it.
        featuresList.setAdapter(adapter);
        featuresList.setOnItemClickListener(this);
        featuresList.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        featuresList.setCacheColorHint(getResources().getColor(
                android.R.color.transparent));
        featuresList.setDivider(new ColorDrawable(getResources().getColor(
                R.color.call_card_light_color)));
        featuresList.setDividerHeight(1);

        new Thread(new LoaderTask(), "FeaturesLoader").start();
    }

    /**
     * Apply primary feature.
     *
     * @return <tt>true</tt> if the applied primary feature has command id 101.
     */
    public final boolean applyPrimary() {
        boolean exit = false;
        // Before the first load finishes, or when no 101/102 feature was found, nothing is applied
        // and false is returned.
        if (ready && primaryFeature != null) {
            // The result is true for 101 even though the feature is still applied and a reload
            // started.
            if (primaryFeature.getCommandId() == 101) {
                exit = true;
            }
            applyFeature(primaryFeature);
        }
        return exit;
    }

    /**
     * Check for a primary feature with a command id other than 101.
     *
     * @return <tt>true</tt> if such a primary feature is set.
     */
    public final boolean hasPendingPrimary() {
        // Does not look at ready, so it reports whatever the latest pick left in primaryFeature.
        return primaryFeature != null && primaryFeature.getCommandId() != 101;
    }

    /**
     * Apply secondary feature.
     */
    public final void applySecondary() {
        if (ready && secondaryFeature != null) {
            applyFeature(secondaryFeature);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position indexes features. The call page is shown once the apply has run and the
        // reload thread has started.
        applyFeature((Feature) features.get(position));
        callCard.showCallPage();
    }
}
