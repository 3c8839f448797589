package com.jalreto.mcclient.gui.features;

import com.jalreto.mcclient.gui.R;

/**
 * This class provides a mapping from feature command ID to a resource handle of an icon.
 *
 */
public final class FeatureIconMapper {
    /**
     * 
     * @param commandId The command ID for which to get the icon
     * @return The drawable resource ID of the icon, or the placeholder icon for unknown IDs
     */
    public static int getFeatureIcon(int commandId) {
        // The placeholder is the default, so any command ID without a case below returns it.
        int resId = R.drawable.feature_icon_placeholder;
        switch (commandId) {
        case 1:
            resId = R.drawable.feature_icon_handover;
            break;
        case 101:
            resId = R.drawable.feature_icon_hold;
            break;
        case 118:
            resId = R.drawable.feature_icon_deskphone;
            break;
        case 104:
            resId = R.drawable.feature_icon_toggle;
            break;
        case 103:
            resId = R.drawable.feature_icon_consultation;
            break;
        case 106:
        case 107:
            resId = R.drawable.feature_icon_transfer;
            break;
        case 108:
            resId = R.drawable.feature_icon_end_call;
            break;
        case 102:
            resId = R.drawable.feature_icon_unhold;
            break;
        case 105:
            resId = R.drawable.feature_icon_conference;
            break;
        }
        return resId;
    }
}
