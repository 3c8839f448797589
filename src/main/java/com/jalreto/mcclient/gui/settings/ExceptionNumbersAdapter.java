/*
 * Shows each entry of the owner's numbers list as a row with its text and a Delete button whose
 * clicks go to the owner. The adapter and getView both read that same list.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;

final class ExceptionNumbersAdapter extends ArrayAdapter {

    final ExceptionNumbers owner;
    private final LayoutInflater inflater;

    public ExceptionNumbersAdapter(ExceptionNumbers exceptionNumbersView, Context context) {
        super(context, R.layout.listviewinflate, exceptionNumbersView.numbers);
        owner = exceptionNumbersView;
        inflater = LayoutInflater.from(context);
    }

    public final View getView(final int position, View convertView,	ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.listviewinflate, parent, false);

            // Configure a listener for the list item's Delete button
            final Button deleteButton = (Button) rowView.findViewById(R.id.ButtonDelete);
            // The listener is attached once, when the row is inflated, and a recycled row keeps
            // it.
            deleteButton.setOnClickListener(owner);
        }
        // Populate the list item with the configured list text and the delete button ID
        final TextView numberTextView = (TextView) rowView.findViewById(R.id.TextView01);
        numberTextView.setText((CharSequence) owner.numbers.get(position));

        final Button deleteButton = (Button) rowView.findViewById(R.id.ButtonDelete);
        // The tag is reset on every bind, recycled rows included, so the owner can read from the
        // clicked button which position to delete.
        deleteButton.setTag(position);

        return rowView;
    }

}
