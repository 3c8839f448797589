/*
 * Binds rows of a recent-messages cursor to list item views, one row per conversation partner.
 * Each bind reads the user id, time, direction, text and read flag from the cursor. The contact's
 * name, photo and presence icon are looked up once and kept in a cache keyed by user id, so later
 * binds skip the contact lookup. The message text and time are rebuilt on every bind. Contact
 * change notices update or drop cache entries and ask the owner's loader to reload. Invalidating
 * the data set clears the whole cache.
 */
package com.jalreto.mcclient.gui.presence;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.gui.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for the RecentMessagesFragment list view.
 */
public final class RecentMessagesAdapter extends SimpleCursorAdapter {

    /** The owning view fragment */
    final RecentMessagesFragment owner;
    /**
     * "kk" is the 1–24 hour field, so a message sent at 9:05 shows as "09:05".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM d, kk:mm");
    /**
     * Used only to compare calendar days, since two times give equal strings exactly when they
     * fall on the same local date.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    private final LayoutInflater inflater;
    /**
     * Maps a user_id string to its ContactRow. The same row object is shared by every bind for
     * that user and is overwritten each time.
     */
    private final Map rowCache;
    private final int itemLayout;
    private final int unreadBackground;

    /**
     * Constructor.
     *
     * @param owner  the RecentMessagesFragment that uses this adapter
     * @param context  the parent context
     * @param layout  the layout resource ID of this adapter's list items
     * @param from  an array of Recent-Messages column names (see {@link android.support.v4.widget.SimpleCursorAdapter})
     * @param to  an array of column IDs for the values of "from"
     * @param unreadBackground  the background resource for unread messages
     */
    public RecentMessagesAdapter(RecentMessagesFragment owner, Context context,
                                 int layout, String[] from, int[] to,
                                 int unreadBackground) {
        // The cursor starts out null and is swapped in later. The observer flag makes the adapter
        // react when the cursor's content changes.
        super(context, layout, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.owner = owner;
        itemLayout = layout;
        this.unreadBackground = unreadBackground;
        inflater = LayoutInflater.from(context);
        rowCache = new HashMap();
    }

    /* Initialize list item with cursor info */

    private void bindItem(View v, Cursor c) {

        ContactRow row;
        // The user id is also the cache key and is stored as the view's tag.
        String user_id = c.getString(c.getColumnIndex("user_id"));
        v.setTag(user_id);

        // Get message time and content
        Date messageTime = new Date(Long.parseLong(c.getString(c.getColumnIndex("time"))));
        // An "incoming" value of 1 counts as sent by the other party, and any other value counts
        // as our own message.
        boolean isSender = (c.getInt(c.getColumnIndex("incoming")) == 1);
        String messageText = c.getString(c.getColumnIndex("content"));

        // Get the cached ContactRow for the user_id or make one if there isn't one cached yet
        if (rowCache.containsKey(user_id)) {
            row = (ContactRow) rowCache.get(user_id);
        }
        
        else {
            // A cache miss costs one contact lookup. Its result, or the fallback defaults, stays
            // cached until the entry is removed or the cache is cleared.
            Contact contact = ContactsHandler.findContact(user_id); // look up the contact
            row = new ContactRow();

            // Update the row cache with the contact's data (or defaults if none found)

            if (contact != null) {
                row.name = contact.getName();
                row.image = contact.getPhoto();
                row.presence = contact.getPresenceIcon(owner.getActivity());
            }
            else {
                // When no contact matches, the raw user id is shown as the name, with the shared
                // default picture and the unknown-presence icon.
                row.name = user_id;
                row.image = ContactsHandler.contactPicture;
                row.presence = R.drawable.presence_unknown;
            }
            // Cache the generated row
            rowCache.put(user_id, row);
        }

        // Update values in the layout
        final String senderPrefix = isSender ? "" : ContactsHandler.getOwnerDisplayName() + ": ";
		// Outgoing messages get the owner's display name and ": " in front. For example, owner
		// "Sam" and content "hi" show as "Sam: hi", while incoming "hi" shows unchanged.
		row.text = senderPrefix + messageText;

		// Same-day messages show only the time. Older ones add the abbreviated month and day
		// before the time.
		row.time = dayFormat.format(messageTime).equals(dayFormat.format(new Date())) ? 
				timeFormat.format(messageTime) : dateTimeFormat.format(messageTime);
                   		
        ((TextView) v.findViewById(R.id.recent_messages_list_item_name)).setText(row.name);
        ((TextView) v.findViewById(R.id.recent_messages_list_item_text)).setText(row.text);
        ((TextView) v.findViewById(R.id.recent_messages_list_item_time)).setText(row.time);
        ((ImageView) v.findViewById(R.id.recent_messages_list_item_img)).setImageDrawable(row.image);
        ((ImageView) v.findViewById(R.id.recent_messages_list_item_presence)).setImageResource(row.presence);
        // Show unread/read status
        if (c.getInt(c.getColumnIndex("read")) != 1) v.setBackgroundResource(unreadBackground);
        else v.setBackgroundDrawable(null);
    }

    /**
     * Updates the cached presence of a changed contact.
     *
     * @param c the changed contact object
     */
    public final void onContactChanged(Contact c) {
        if (c != null) {
            // The lookup uses the contact's number as the key, so only a row whose user_id equals
            // that number is updated. Contacts with no cached row cause no reload.
            ContactRow row = (ContactRow) rowCache.get(c.getNumber());
            if (row != null) {
                row.presence = c.getPresenceIcon(owner.getActivity().getApplicationContext());
                // Updating the cached icon alone would not redraw anything. Signalling the loader
                // makes it requery, which rebinds the visible rows.
                owner.loader.onContentChanged();
            }
        }
    }

    /**
     * Invalidates the cached contact display name and image and forces
     * the list to be reloaded.
     *
     * @param contactKey the unique key representing a contact
     */
    public final void invalidateContact(String contactKey) {
        // Only this contact's entry is dropped, so its next bind repeats the lookup and picks up
        // the new name and photo.
        rowCache.remove(contactKey);
        owner.loader.onContentChanged();
    }

    @Override
    public final void bindView(View v, Context context, Cursor c) {
        bindItem(v, c);
    }

    @Override
    public final View newView(Context context, Cursor c, ViewGroup parent) {
        Cursor cursor = getCursor();
        View v = inflater.inflate(itemLayout, parent, false);
        bindItem(v, cursor);
        return v;
    }

    @Override
    public final void notifyDataSetInvalidated() {
        // Clearing before the superclass call means any rebind triggered by the invalidation
        // already finds an empty cache.
        rowCache.clear();
        super.notifyDataSetInvalidated();
    }
}
