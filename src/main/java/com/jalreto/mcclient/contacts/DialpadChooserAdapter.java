/*
 * Backs a list of exactly three rows, each drawn as a text and an icon taken from the
 * DialpadChoice at that position in the choices array.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

final class DialpadChooserAdapter extends BaseAdapter {
    static final int MODE_ONE = 101;
    static final int MODE_TWO = 102;
    static final int MODE_THREE = 103;
    private static final int CHOICE_COUNT = 3;
    /**
     * getCount always reports CHOICE_COUNT, so every row reads its own slot in this array.
     */
    private final DialpadChoice[] choices = new DialpadChoice[CHOICE_COUNT];
    private final LayoutInflater inflater;

    private DialpadChooserAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return CHOICE_COUNT;
    }

    @Override
    public final Object getItem(int position) {
        return choices[position];
    }

    @Override
    public final long getItemId(int position) {
        // A row's id is simply its position.
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused without inflating, but both child views are looked up again on
        // each call.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.dialpad_chooser_list_item, null);
        // Any exception while binding the text or icon is logged under the dialer tag, and the row
        // view is still returned.
        try {
            ((TextView) (TextView) convertView.findViewById(R.id.text)).setText(choices[position].text);
            ((ImageView) (ImageView) convertView.findViewById(R.id.icon)).setImageBitmap(choices[position].icon);
        } catch (Exception e) {
            AppUtils.logException("TwelveKeyDialer", e);
        }
        return convertView;
    }
}
