/*
 * Binds a list of ContactCardEntry items to rows of one shared layout, each row holding a header
 * part and a value part. getView inflates a row only when no recycled view is given, and keeps its
 * three child views in a ContactCardViewHolder stored as the view tag. It then shows the header
 * part for HEADER entries and the value part for every other type. Header labels are resolved
 * through the owning fragment's string resources.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;

import java.util.List;

/**
 * Draws each ContactCardEntry either as a header row or as a value row in the same item layout,
 * toggling which part is visible.
 */
final class ContactCardAdapter extends ArrayAdapter<ContactCardEntry>
{
  /**
   * Layout inflated for every row; the same resource is also handed to the superclass constructor.
   */
  private final int itemLayout;

  public ContactCardAdapter(ContactCardFragment fragment, Context context, List<ContactCardEntry> objects)
  {
    super(context, R.layout.contact_card_item_holo, objects);
    this.fragment = fragment;
    this.context = context;
    this.itemLayout = R.layout.contact_card_item_holo;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    ContactCardViewHolder holder;
    // Inflation and the findViewById lookups run once per row view; a recycled view reuses the
    // holder kept in its tag.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(this.itemLayout, null, true);
      holder = new ContactCardViewHolder((byte) 0);
      holder.categoryView = ((TextView)convertView.findViewById(R.id.contactTxtCategoryHeader));
      holder.entryView = ((TextView)convertView.findViewById(R.id.contactTxtEntry));
      holder.headerLayout = convertView.findViewById(R.id.contactLayoutHeader);
      convertView.setTag(holder);
    }
    else {
      holder = (ContactCardViewHolder)convertView.getTag();
    }
    // A null item returns the view without rebinding any of its children.
    ContactCardEntry contactEntry = getItem(position);
    if (contactEntry != null) {
      if (contactEntry.type == ContactCardEntryType.HEADER)
      {
        // Header text is the label resource followed by the value, upper-cased: label "Cell" with
        // a null value shows "CELL", and label 0 with value "Office" shows "OFFICE".
        if (contactEntry.labelRes > 0) {
          if (contactEntry.value != null)
            holder.categoryView.setText((this.fragment.getString(contactEntry.labelRes) + contactEntry.value).toUpperCase());
          else {
            holder.categoryView.setText(this.fragment.getString(contactEntry.labelRes).toUpperCase());
          }
        }
        else if (contactEntry.value != null) {
          holder.categoryView.setText(contactEntry.value.toUpperCase());
        }
        // Both visibilities are set on every call because a recycled row may have been a value row
        // before, and the reverse.
        holder.headerLayout.setVisibility(View.VISIBLE);
        holder.entryView.setVisibility(View.GONE);
      }
      else {
        // Value rows show the value exactly as stored, without upper-casing.
        holder.entryView.setText(contactEntry.value);
        holder.headerLayout.setVisibility(View.GONE);
        holder.entryView.setVisibility(View.VISIBLE);
      }
    }
    return convertView;
  }

  private final Context context;
  /**
   * Supplies the string resources used for header labels.
   */
  final ContactCardFragment fragment;
}
