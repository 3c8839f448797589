/*
 * Supplies the rows of the in-call feature list held by an InCallFeaturesView. The count and the
 * items come straight from that view's features list. Each row is either inflated with the view's
 * inflater or recycled, and is then bound to one Feature. Binding prefers a localized string
 * looked up from the feature's command ID, falls back to the feature's own display name, and takes
 * its icon from FeatureIconMapper. The adapter keeps no copy of the list, so changes to it show on
 * the next getCount or getView call.
 */
package com.jalreto.mcclient.gui.call;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.features.FeatureIconMapper;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;
import com.jalreto.util.Feature;
import com.jalreto.util.LogLevel;

/*
 * This class is responsible for providing a view for each item in a data set.
 * It bridges between the InCallFeaturesView and the corresponding list item view.
 */
final class InCallFeaturesAdapter extends BaseAdapter {

    private InCallFeaturesAdapter(InCallFeaturesView parent) {
        super();
        featuresView = parent;
    }

    /**
     * The byte argument is ignored. This constructor only gives package-visible access to the
     * private one.
     */
    InCallFeaturesAdapter(InCallFeaturesView parent, byte unused) {
        this(parent);
    }

    
    @Override
    public final int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return featuresView.features == null ? 0 : featuresView.features.size();
    }


    @Override
    public final Object getItem(int position) {
        return featuresView.features.get(position);
    }


    @Override
    public final long getItemId(int position) {
        return position;
    }


    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        // A recycled row is rebound in place. If binding throws, the row keeps the text and icon
        // of the feature it showed before.
        v = (convertView == null) ?
        	    featuresView.inflater.inflate(R.layout.call_card_features_list_item, null) :
                convertView;
        
        Feature feature = (Feature) featuresView.features.get(position);
        bindFeatureItem(v, feature);
        return v;
    }

    
    private void bindFeatureItem(View v, final Feature feature) {
        try {
            final long commandId = feature.getCommandId();
            String featureDisplayName = null;
            try {
                // The command ID is narrowed to int; IDs beyond the int range wrap and will not
                // match a resource or an icon.
                int stringRId = AppUtils.getStringResId(Integer.valueOf((int) commandId));
                featureDisplayName = featuresView.getContext().getString(stringRId);
            }
            catch (Resources.NotFoundException nfe) {
                // A missing resource only leaves featureDisplayName null, so the row falls back to
                // the feature's own display name.
                AppUtils.log("InCallFeaturesView", "No string resource found for command id " +
                        commandId + ", using displayName instead.", LogLevel.DEBUG);
            }
            String displayName = feature.getDisplayName();
            // unknown IDs get the placeholder icon
            final int resId = FeatureIconMapper.getFeatureIcon((int) commandId);
            Logger.info("InCallFeaturesView", "FeatureName: " + displayName + ", CmdId: " + commandId);

            TextView tv = (TextView) v.findViewById(R.id.call_card_features_list_item_text);
            // A null or empty localized name selects the display name. For example, a command ID
            // with no string resource shows feature.getDisplayName().
            tv.setText(!AppUtils.isEmpty(featureDisplayName) ? featureDisplayName : displayName);
            ImageView iv = (ImageView) v.findViewById(R.id.call_card_features_list_item_img);
            iv.setImageResource(resId);
        }
        catch (Exception e) {
            // Any other failure is logged and swallowed, so getView still returns the row.
            Logger.logException(e);
        }
    }

    
    /*
     * Fields
     */
    final InCallFeaturesView featuresView;
}
