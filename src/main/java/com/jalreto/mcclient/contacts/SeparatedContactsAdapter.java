/*
 * Shows Contact entries in a list where only visible entries count: each list position is mapped
 * to the n-th visible contact by walking items under the shared static lock. Entries come in
 * through addItem and addItems, are ordered by sortItems (which also replaces ArrayAdapter.sort),
 * and are removed by type. For fast scrolling, getSections rebuilds a map from first letter to
 * first visible position, and getPositionForSection and getSectionForPosition read the array that
 * rebuild leaves behind, so getSections must run before them. getView binds a cached ViewHolder
 * and colours each row's flag and presence icon by entry type.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.PresenceContactsListFragment;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unchecked")
public final class SeparatedContactsAdapter extends ArrayAdapter implements android.widget.SectionIndexer {
    public static final String TAG = "SeparatedArrayAdapter";
    /**
     * Static, so every adapter instance shares it; each read or change of items in this class is
     * synchronized on it.
     */
    static Object lock = new Object();
    /**
     * Raw Vector of Contact objects, hidden ones included; readers cast each element to Contact.
     */
    final Vector items = new Vector();
    /**
     * Keys are upper-cased first letters, kept in sorted order by the TreeMap; values are the
     * visible position where that letter starts.
     */
    private final TreeMap sectionIndex = new TreeMap();
    /**
     * Values of sectionIndex in key order, so index i lines up with section i from getSections;
     * null until buildSectionIndex has run.
     */
    private Object[] sectionPositions;
    
    private final Context context;
    private final int layoutResource;
    
    public SeparatedContactsAdapter(Context context, int layout) {
        super(context, layout);
        this.context = context;
        layoutResource = layout;
    }
    
    /**
     * Counts only visible contacts, so the result is a list position. With items [Ann visible, Bea
     * hidden, Cid visible], "Cid" gives 1; a missing or hidden label gives -1.
     */
    private int findPosition(String label) {
        int count = 0;
        synchronized (lock) {
            Iterator iterator = items.iterator();
            Contact contact;

            while (iterator.hasNext()) {
                contact = (Contact) iterator.next();

                if (contact.isVisible()) {
                    if (contact.getName().equals(label)) {
                        return count;
                    }

                    count++;
                }
            }
        }
        
        // if not found
        return -1;
    }

    /**
     * Counts every contact, hidden ones too, so it gives an index into items rather than a list
     * position; for the same example "Cid" gives 2.
     */
    private int indexOfLabel(String label) {
        int count = 0;
        synchronized (lock) {
            Iterator iterator = items.iterator();
            Contact contact;

            while (iterator.hasNext()) {
                contact = (Contact) iterator.next();

                if (contact.getName().equals(label)) {
                    return count;
                }

                count++;
            }
        }
        
        // if not found
        return -1;
    }

    private String getLabel(int position) {
        // position must be below getCount(); otherwise getEntry returns null and getName throws.
        Contact contact = getEntry(position);
        return contact.getName();
    }

    /**
     * Visible names Anna, alex, Bob give A->0 and B->2, because "alex" upper-cases to A and keeps
     * the first position already stored for A. Each visible name must be non-empty, since
     * substring(0, 1) throws otherwise.
     */
    private void buildSectionIndex () {
        String firstLetter;
        int currentPosition = 0;
        Contact contact;
        
        Logger.log(TAG, "fastscroll - createIndex()");
        
        sectionIndex.clear();
        
        //Here we build the sectionIndex
        synchronized (lock) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                contact = (Contact) iterator.next();

                if (contact.isVisible()) {
                    //For every item in the list, we grab only the first letter of
                    //it, and store it in the index
                    String name = contact.getName();
                    firstLetter = name.substring(0, 1).toUpperCase();
                    if (!sectionIndex.containsKey(firstLetter)) {
                         sectionIndex.put(firstLetter, Integer.valueOf(currentPosition));
                    }

                    currentPosition++;
                }
            }
        }
        // Snapshot of positions in letter order, read by the two section lookups.
        sectionPositions = sectionIndex.values().toArray();
    }

    /**
     * Reads sectionPositions by the same index as the keys, so it must follow a call to
     * buildSectionIndex.
     */
    private void logSections () {
        synchronized (lock) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                iterator.next();

            }
        }
        Object[] sections = sectionIndex.keySet().toArray();
        for (int i = 0; i < sections.length; i++) {
            Logger.log(TAG, "section: " + i + ", label: " + sections[i] + ", position: " + sectionPositions[i]);
        }
    }

    public final Contact getEntry(int index) {
        // Positions are zero-based: index 1 sets targetCount to 2, so the second visible non-null
        // contact is returned; a negative index or one at or past the visible count returns null.
        int targetCount = index + 1;
        int count = 0;

        synchronized (lock) {
            Iterator iterator = items.iterator();
            Contact contact;

            while (iterator.hasNext()) {
                contact = (Contact) iterator.next();

                if (contact != null && contact.isVisible()) {
                    if (count < targetCount) {
                        count++;

                        if (count == targetCount) {
                            return contact;
                        }
                    }
                }
            }
        }
        
        return null;
    }

    public final void sortItems() {
        synchronized (lock) {
            // Sorts by the natural ordering of the elements, so every entry must be a Contact that
            // can be compared.
            Collections.sort(items);
        }
    }

    /**
     * This function removes all items of specified getType() from items
     * @param itemType - The getType() of item to be removed.
     */
    public final void removeItemsOfType(EntryType itemType) {
        synchronized (lock) {
            Iterator iterator = items.iterator();
            Contact contact;
    
            while (iterator.hasNext()) {
                contact = (Contact) iterator.next();
    
                // Null entries are skipped rather than matched.
                if (contact != null && contact.getType() == itemType) {
                    iterator.remove();
                }
            }
        }
    }
    
    public final void addItem(String label, EntryType itemType) {
        synchronized (lock) {
            // Builds a bare entry of the given type with id 0 and no further data.
            items.add(new Contact(label, itemType, 0L, null, null, null));
        }
    }
    
    public final void addItems(ArrayList list) {
        if (list != null) {
            // Iterates over a copy of the caller's list, so the caller's list is not walked while
            // the lock is held.
            CopyOnWriteArrayList snapshot = new CopyOnWriteArrayList(list);
            synchronized (lock) {
                Iterator iterator = snapshot.iterator();
    
                while (iterator.hasNext()) {
                    items.add(iterator.next());
                }
            }
        }
    }
    
    public final void clear() {
        synchronized (lock) {
            items.clear();
        }
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public final int getCount() {
        // Counts only non-null visible entries, the same numbering that getEntry uses, so every
        // position below this count resolves to a contact.
        int count = 0;
        synchronized (lock) {
            Iterator iterator = items.iterator();
            Contact contact;
            while (iterator.hasNext()) {
                contact = (Contact) iterator.next();

                if (contact != null) {
                    if (contact.isVisible()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    
    public final Filter getFilter() {
        return new ContactFilter(this, (byte) 0);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public final Object getItem(int position) {
        // Returns the name rather than the Contact; getPosition turns that name back into a
        // position through findPosition. An out-of-range position makes getName throw.
        Contact contact = getEntry(position);
        
        return contact.getName();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public final long getItemId(int position) {
        Contact contact = getEntry(position);
        
        // Not a unique id: every non-LOCAL entry gives 1, and a LOCAL entry or an out-of-range
        // position gives 0.
        if (contact != null && contact.getType() != EntryType.LOCAL) {
            return 1L;
        }

        return 0L;
    }

    public final int getPosition(Object item) {
        return findPosition((String) item);
    }
    
    /* (non-Javadoc)
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    public final int getPositionForSection(int section) {
        Logger.log(TAG, "fastscroll - getPositionForSection(int section) - " + section);
        // Uses the array left by the last getSections call; section must lie within its length.
        return ((Integer)sectionPositions[section]).intValue();
    }
    
    /* (non-Javadoc)
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    public final int getSectionForPosition(int position) {
        Logger.log(TAG, "fastscroll - getSectionForPosition(int position) - " + position);
        
        // With section starts [0, 2, 5], position 3 passes starts 0 and 2 and keeps the larger,
        // giving section 1; a position before every start leaves section 0.
        int section = 0;
        int sectionStart = -1;
        
        // The section whose starting position is the nearest one at or before the given position
        // holds that position.
        for (int i = 0; i < sectionPositions.length; i++) {
            int start = ((Integer)sectionPositions[i]).intValue();
            if (start <= position && start > sectionStart) {
                section = i;
                sectionStart = start;
            }
        }
        
        return section;
    }
    
    /* (non-Javadoc)
     * @see android.widget.SectionIndexer#getSections()
     */
    public final Object[] getSections() {
        
        Logger.log(TAG, "fastscroll - getSections()");
        
        // Rebuilt on every call, so the sections follow the current visibility and order of items.
        buildSectionIndex();
        
        return sectionIndex.keySet().toArray();
        
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView marker;
        ImageView presence;
        TextView label;
        ViewHolder viewHolder;
        
        // View creation & caching
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching to a parent; the list attaches the returned view itself.
            convertView = inflater.inflate(layoutResource, null, true);
            viewHolder = new ViewHolder();

            viewHolder.labelView = ((TextView)convertView.findViewById(R.id.listItemLabel));
            viewHolder.flagView = ((ImageView)convertView.findViewById(R.id.listItemFlag));
            viewHolder.presenceView = ((ImageView)convertView.findViewById(R.id.listItemPresence));
            
            // The holder is stored as the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Contact contact = getEntry(position);

        if (contact != null) {
            label = viewHolder.labelView;
            label.setText(contact.getName());
        }

        // LOCAL rows get the contacts colour and a possible presence icon, FOOTER rows get grey
        // with no icon, and every other row, including a null contact, gets the corporate colour
        // with no icon.
        if (contact != null && contact.getType() == EntryType.LOCAL) {
            
            marker = viewHolder.flagView;
            marker.setBackgroundColor(context.getResources().getColor(R.color.btn_contacts_color));
            presence = viewHolder.presenceView;
            
            // In multiple-selection mode, only contacts selected in PresenceContactsListFragment
            // show an icon; otherwise visibility depends on the contact's presence id.
            if (AppUtils.isMultiplePresenceSelection()) {  // if multiple presence selection settings
                if (PresenceContactsListFragment.isContactSelected(context, contact.getId())) {
                    presence.setImageResource(contact.getPresenceIcon(context));
                    presence.setVisibility(ImageView.VISIBLE);
                } else {
                    presence.setVisibility(ImageView.GONE);
                }
            } else { // no multiple presence selection
                if (AppUtils.isPresenceShown(contact.getPresenceId())) {
                    presence.setImageResource(contact.getPresenceIcon(context));
                    presence.setVisibility(ImageView.VISIBLE);
                } else {
                    presence.setVisibility(ImageView.GONE);
                }
            }
        } else {
            if (contact != null && contact.getType() == EntryType.FOOTER) {
                marker = viewHolder.flagView;
                marker.setBackgroundColor(Color.rgb(128, 128, 128));
                presence = viewHolder.presenceView;
                presence.setVisibility(ImageView.GONE);
            } else {
                marker = viewHolder.flagView;
                marker.setBackgroundColor(context.getResources().getColor(R.color.btn_corporate_contacts_color));
                presence = viewHolder.presenceView;
                presence.setVisibility(ImageView.GONE);
            }
        }

        return (convertView);
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#notifyDataSetChanged()
     */
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#sort(java.util.Comparator)
     */
    public final void sort(Comparator cmp) {
        // The comparator is ignored; items are always sorted by their natural ordering.
        sortItems();
    }
}
