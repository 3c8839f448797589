/*
 * Everything is fixed at construction except the address and the visible flag. setNumber() writes
 * the address to both the field and the vCard, while getNumber() prefers the vCard's value. Photo,
 * presence and the IM user name are looked up on every call from the contacts provider,
 * PresenceManager and ContactsHandler's shared context, so nothing is cached here. compareTo()
 * puts FOOTER rows last and orders the rest by name ignoring case, treating a null name as empty
 * text.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.service.ContactInfo;
import com.jalreto.util.AppUtils;

import java.io.Serializable;

/**
 * One entry of the contact lists: a local address book contact, a favourite, a directory result, a
 * temporary contact for an unknown address, an empty favourite slot or the "show more" row. The
 * name is what the lists show and sort by, the address is the IM/SIP address and the vCard holds
 * the numbers. The "show more" row sorts after all others.
 */
public class Contact implements Comparable, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final EntryType type;
	private final long id;
	private final ContactInfo vCard;
	private final String shortName;
	private String address;
	private boolean visible = true;

	public Contact(String label, EntryType type, long id, ContactInfo vCard, String shortName, String address) {
		this.name = label;
		this.type = type;
		this.id = id;
		this.vCard = vCard;
		this.shortName = shortName;
		this.address = address;
	}

	public Contact(EntryType type, ContactInfo vCard, long id) {
		// The vCard must not be null here, since the name, short name and address all come from
		// it.
		this(vCard.getName(), type, id, vCard, vCard.getShortName(), vCard.getSipAddress());
	}

	public Contact(EntryType type, ContactInfo vCard) {
		this(type, vCard, 0L);
	}

	/** An empty favourite slot. */
	public Contact() {
		// Has no vCard, short name or address, so getNumber() returns null and getPresenceId()
		// returns 0.
		this("", EntryType.EMPTY, 0L, null, null, null);
	}

	public final String getName() {
		return name;
	}

	public final String getShortName() {
		return shortName;
	}

	public final EntryType getType() {
		return type;
	}

	/** The address book contact id for local contacts, 0 for directory results, -1 for temporary ones. */
	public final long getId() {
		return id;
	}

	public final ContactInfo getVCard() {
		return vCard;
	}

	/** The IM/SIP address: the one of the vCard when it has one, else the address given. */
	public final String getNumber() {
		// An empty SIP address in the vCard falls back to the stored address.
		if (vCard != null && AppUtils.isNotEmpty(vCard.getSipAddress())) {
			return vCard.getSipAddress();
		}
		return address;
	}

	public final void setNumber(String number) {
		address = number;
		if (vCard != null) {
			vCard.setSipAddress(number);
		}
	}

	/**
	 * The phone number that is the contact's IM user name in SIP contact mode: its first work
	 * number, else its first number, without formatting; null without a number.
	 */
	public final String getImUsername(Context context) {
		String number = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.TYPE, Phone.NUMBER },
					Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null);
			while (c != null && c.moveToNext()) {
				// The first number is kept until a work number appears, which replaces it and ends
				// the scan. For example, rows mobile, work, work give the first work number.
				if (number == null || c.getInt(0) == Phone.TYPE_WORK) {
					number = c.getString(1);
					if (c.getInt(0) == Phone.TYPE_WORK) break;
				}
			}
		} catch (Exception e) {
			AppUtils.logException("Contact", e);
		} finally {
			if (c != null) c.close();
		}
		// Normalized only when a number was found; no rows or a failed query give null.
		return number == null ? null : AppUtils.normalizeNumber(number);
	}

	public final boolean isVisible() {
		return visible;
	}

	final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The id under which presence is watched: the contact id when there is an IM address, else 0. */
	public final long getPresenceId() {
		// Uses getNumber(), so either the vCard's SIP address or the stored address counts.
		return AppUtils.isNotEmpty(getNumber()) ? id : 0L;
	}

	/** Drawable of the contact's presence state, watched by its IM address or by its numbers. */
	public final int getPresenceIcon(Context context) {
		PresenceManager presence = PresenceManager.getInstance(context);
		int state = presence.getContactState(id, true);
		// A state of 0 from the lookup with true is retried with false.
		if (state == 0) {
			state = presence.getContactState(id, false);
		}
		return PresenceIcons.getIconForState(state);
	}

	public final boolean hasPhoto() {
		return ContactsHandler.loadContactPicture(ContactsHandler.context, id, false) != null;
	}

	/** The address book photo, or the default contact picture. */
	public final Drawable getPhoto() {
		Bitmap photo = ContactsHandler.loadContactPicture(ContactsHandler.context, id, false);
		// The default picture is the shared ContactsHandler.contactPicture drawable.
		return photo == null ? ContactsHandler.contactPicture : new BitmapDrawable(ContactsHandler.context.getResources(), photo);
	}

	@Override
	public final int compareTo(Object other) {
		Contact contact = (Contact) other;
		// A FOOTER row is greater than any other row, so sorting puts it last. Two footers, or two
		// non-footers, are compared by name; for example, "bob" against "Alice" is positive.
		if ((type == EntryType.FOOTER) != (contact.type == EntryType.FOOTER)) {
			return type == EntryType.FOOTER ? 1 : -1;
		}
		String own = name == null ? "" : name;
		return own.compareToIgnoreCase(contact.name == null ? "" : contact.name);
	}

	@Override
	public final String toString() {
		// Returns the raw name, which may be null and is "" for an empty slot.
		return name;
	}
}
