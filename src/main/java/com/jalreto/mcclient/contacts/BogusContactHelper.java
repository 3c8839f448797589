/*
 * Manages one local placeholder contact that holds the configured MTC numbers. createBogusContact
 * inserts a raw contact with no account, a name row, one work phone row per dash-separated number
 * and a note carrying MAGIC_COOKIE. It then saves the new raw contact id in the default shared
 * preferences. Deletion first removes the contact by that stored id and falls back to removing
 * every raw contact whose data matches the cookie. hasBogusContact looks each normalized number up
 * in the phone's contacts and shows an alert for matching entries. The public create and delete
 * methods share the class lock, so they run one at a time, and each ends with
 * ContactsHandler.setReady(true).
 */
package com.jalreto.mcclient.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class BogusContactHelper {
	/**
	 * All members are static, so the private constructor only blocks instantiation.
	 */
	private BogusContactHelper() {} // Static helper class.
	
	
	private static final String LOG_TAG = "BogusContactHelper";
	
	/**
	 * Preference key under which the raw contact id of the created bogus
	 * contact is stored.
	 */
	private static final String BOGUS_CONTACT_ID_KEY = "com.jalreto.mcclient.service.SipService.BOGUS_CONTACT_ID";
	
	
	/**
	 * Helper to fetch a set of MTC numbers from the application configuration, with
	 * basic sanity checks applied. Returns null on failure.
	 * @return the parsed number set or null on failure
	 */
	private static Set getMtcNumbers() {
		String mtcNumber = null;
		try {
			// An exception from the settings is logged and then handled the same way as an unset
			// number.
			mtcNumber = ClientSettings.getMtcNumber();
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, "exception getting mtc number: ", e);
		}
		if (AppUtils.isEmpty(mtcNumber)) {
			Logger.warn(LOG_TAG, "createBogusContact(): no MTC number configured, aborting");
			return null;
		}

		// Splits the dash-separated list, e.g. "111-222" gives ["111", "222"]; String.split drops
		// trailing empty pieces, so "111-" gives just ["111"].
		String[] numbers = mtcNumber.split("-");

		// Numbers that normalize to the same string collapse into one entry, so each distinct
		// number is looked up once in hasBogusContact.
		Set normalizedNumbers = new HashSet();
		for (String num : numbers) {
			normalizedNumbers.add(AppUtils.normalizeNumber(num));
		}

		return normalizedNumbers;
	}


	/** Marker stored as a note on every bogus contact. */
	private static final String MAGIC_COOKIE = "0xc66f56cd4b94faedL";

	/**
	 * Deletes the stored bogus contact by its id. If that fails, deletes all
	 * contacts carrying the magic cookie.
	 * @param context the context to work with
	 */
	public static synchronized void deleteDynamicBogusContacts(Context context) {
		Logger.debug(LOG_TAG, "deleteDynamicBogusContacts() start");

		// Returns false when no id is stored, the context is null, the stored contact no longer
		// exists or its delete fails; every one of these cases triggers the cookie sweep.
		boolean ret = deleteCurrentBogusContact(context);
		Logger.warn(LOG_TAG, "Was deleting bogus contact according to id successful? " + ret);
		if (! ret) {
			deleteBogusContactsByCookie(context);
		}
		
		// Marks the contacts cache for a reload after the change.
		ContactsHandler.setReady(true);
		Logger.debug(LOG_TAG, "deleteDynamicBogusContacts() end");
	}

	/**
	 * Creates a bogus contact for the configured MTC numbers and stores the
	 * created contact's id in the preferences.
	 *
	 * @param context current context
	 * @param contactName the name of the contact, or null for the default name
	 * @param commData the text shown after "via", or empty for the office default
	 */
	public static synchronized void createBogusContact(Context context, String contactName, String commData) {
		Logger.debug(LOG_TAG, "createBogusContact() start");
		
		// Get the dash-separated MTC numbers from the app config.
		String mtcNumber = null;
		try {
			// Reads the same setting as getMtcNumbers, but keeps the numbers unnormalized, because
			// they are written into the phone rows exactly as configured.
			mtcNumber = ClientSettings.getMtcNumber();
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, "exception getting mtc number: ", e);
		}
		if (AppUtils.isEmpty(mtcNumber)) {
			Logger.warn(LOG_TAG, "createBogusContact(): no MTC number configured, aborting");
			return;
		}
		String[] numbers = mtcNumber.split("-");
		
		if (context == null) {
			Logger.warn(LOG_TAG, "createBogusContact(): context is null, aborting");
			return;
		}
		
		if (AppUtils.isEmpty(commData)) {
			commData = context.getString(R.string.call_card_via_office);
		} else {
			commData = context.getString(R.string.via) + " " + commData;
		}

		if (contactName == null) {
			contactName = context.getString(R.string.EXTRA_FEATURE_HERO_CALL) + " " + commData;
		} else {
			contactName = contactName + " " + commData;
		}
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Operation 0 must stay first: it creates the raw contact with a null account type and
		// name, which keeps it a local contact not bound to any sync account.
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE, 
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, 
						contactName)
				.build());

		
		// Adds one phone row per number, so two numbers give a batch of 1 + 1 + 2 + 1 = 5
		// operations.
		for (int i = 0; i < numbers.length; i++) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.TYPE, 
									ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
									.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, 
											numbers[i])
											.build());
		}

		// Store the magic cookie as a note
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE, 
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.Note.NOTE,
						MAGIC_COOKIE)
				.build());
		
		// Apply operations to create the contact, and store the id.
		try {
			// -1 marks "not found"; the same value is the default when deleteCurrentBogusContact
			// reads the stored preference.
			long id = -1;
			
			ContentResolver cr = context.getContentResolver();
			ContentProviderResult[] result = cr.applyBatch(ContactsContract.AUTHORITY, ops);
			// result[0] belongs to operation 0, whose URI ends in the new raw contact id that
			// parseId reads.
			if (result == null || result.length <= 0 || result[0] == null || result[0].uri == null) {
				Logger.warn(LOG_TAG, "batch result is null or empty!");
			} else {
				try {
					id = ContentUris.parseId(result[0].uri);
				} catch (Exception e) {
					AppUtils.logException("BogusContactHelper", "Exception while parsing bogus contact URI: ", e);
				}
			}
			
			if (id == -1) {
				// Fetching the id from the result did not work, find bogus contact by name and first number.
				Logger.debug(LOG_TAG, "ID not found in result URI, querying database...");
				
				Cursor cursor = null;
				try {
					// The fallback matches rows whose display name is the composed name and whose
					// DATA1 (the number column for phone rows) equals the first configured number.
					cursor = cr.query(ContactsContract.Data.CONTENT_URI,
							null,
							ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND " + ContactsContract.Data.DATA1 + " LIKE ?",
							new String[] { contactName, numbers[0] },
							null);
					// A null cursor throws here; the exception is caught below and id stays -1.
					int count = cursor.getCount();
					
					if (count > 0) {
						// Keeps the RAW_CONTACT_ID of the last matching row, so when several
						// contacts match, the last one returned is stored.
						while (cursor.moveToNext()) {
							id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						}
					}
				} catch (Exception e) {
					AppUtils.logException(LOG_TAG, e);
				} finally {
					if (cursor != null) cursor.close();
				}
			} else {
				Logger.debug(LOG_TAG, "ID found in result URI: " + id);
			}
			
			if (id == -1) {
				// Read by deleteCurrentBogusContact as the raw contact id to remove.
				Logger.warn(LOG_TAG, MCClient.clientBrand + " - Creating bogus contact failed: not found after creation");
			} else {
				// commit writes synchronously, so the id is persisted before this method returns
				// and a later delete can read it.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = sp.edit();
				edit.putLong(BOGUS_CONTACT_ID_KEY, id);
				edit.commit();
				Logger.info(LOG_TAG, MCClient.clientBrand + " - Bogus contact created with name: " + contactName + "; numbers: " + mtcNumber + "; id: " + id);
			}
		} catch (Exception e) {
			// Any exception from the batch or the lookup leaves no id stored, yet the cache is
			// still flagged below.
			AppUtils.logException(LOG_TAG, MCClient.clientBrand + " - Creating bogus contact failed with exception: ", e);
		}
		ContactsHandler.setReady(true);
		Logger.debug(LOG_TAG, "createBogusContact() end");
	}
	
	/**
	 * Delete all bogus contacts made by this app, regardless of phone number.
	 */
	public static synchronized void deleteAllBogusContacts(Context context) {
		Logger.debug(LOG_TAG, "deleteAllBogusContacts() start");
		// Leaves the stored preference id untouched; a later deleteCurrentBogusContact finds no
		// row for it and then clears it.
		deleteBogusContactsByCookie(context);
		ContactsHandler.setReady(true);
		Logger.debug(LOG_TAG, "deleteAllBogusContacts() end");
	}
	
	/**
	 * Creates the bogus contact with the default name and via text.
	 * @param context an active context
	 */
	public static synchronized void createMtcBogusContact(Context context) {
		Logger.debug(LOG_TAG, "createMTCBogusContact() start");
		// createBogusContact is also synchronized on the class; Java monitors are reentrant, so
		// this nested call does not block, and setReady ends up running twice.
		createBogusContact(context, null, null);
		ContactsHandler.setReady(true);
		Logger.debug(LOG_TAG, "createMTCBogusContact() end");
	}
	
	
	/**
	 * Not synchronized, unlike the create and delete methods. Returns false when no numbers are
	 * configured, and true if any number has at least one matching contact row.
	 */
	public static boolean hasBogusContact(Context context) {
		boolean isContactFound = false;
		
		Set bogusNumbers = getMtcNumbers();
		if (bogusNumbers == null) return false;
		
		// Remember alerted contact ids, so each contact is reported only once.
		Set alertedIds = new HashSet();
		
		for (Iterator iter = bogusNumbers.iterator(); iter.hasNext();) {
			String mTcNumber = (String) iter.next();
			// The phone lookup matches numbers loosely, so returned rows may carry numbers that
			// differ from the query; the code below checks each one.
			Uri personUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mTcNumber));
			
			Cursor cursor = null;
	        String[] mPhoneNumberProjection = {
                    PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER
            };
	        
            String selection = null;
            String[] selectionArgs = null;
            
            try {
	            // Query the filter URI
                cursor = context.getContentResolver().query(personUri, mPhoneNumberProjection, selection, selectionArgs, null);
                // A null cursor throws here; the exception is caught, that number is skipped and
                // the loop moves on.
                int contact_length = cursor.getCount();
                Logger.debug("isBugosContactExit", "MTC number: " + mTcNumber + " has a list of length: " + contact_length);
                
                if (contact_length <= 0) {
                	Logger.debug("isBugosContactExit", "length < 1, return;");
                } else {
                	cursor.moveToFirst();
                	boolean match = false;
                    for (int i = 0; i < contact_length; i++) {
                        match = false;
                        String _id = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
                        String displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                        String name = cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER));
                        // Normalized the same way as the set entries, so the exact comparison
                        // below is like for like.
                        name = AppUtils.normalizeNumber(name);
                        Logger.debug("isBugosContactExit", "Started uploadcontactphoto: Contact Found @ " + mTcNumber);
                        Logger.debug("isBugosContactExit", "Started uploadcontactphoto: Contact number  = " + name);
                        Logger.debug("isBugosContactExit", "Started uploadcontactphoto: Contact name  = " + displayName);
                        Logger.debug("isBugosContactExit", "Started uploadcontactphoto: Contact id    = " + _id);
                        
                        if (mTcNumber.equalsIgnoreCase(name)) {
                        	// Exact match.
                        	match = true;
                        	Logger.debug("isBugosContactExit", "found MTC contact;" + name);
                        } else {
                        	// Compare the MTC number without its prefix against the end of the found number.
                        	String subString = null;
                        	// With a leading "+", the first four characters are dropped; with a
                        	// leading "0", every leading zero is dropped, e.g. "00123456789"
                        	// becomes "123456789".
                        	if (mTcNumber.startsWith("+")) {
                        		subString = mTcNumber.substring(4);
                        		Logger.debug("isBugosContactExit", "MTC number starts with +; use the substring: " + subString);
                        	} else if (mTcNumber.startsWith("0")) {
                        		subString = mTcNumber.substring(1);
                        		while (subString.startsWith("0")) {
                        			subString = subString.substring(1);
                        		}
                        		Logger.debug("isBugosContactExit", "MTC number starts with 0; use the substring: " + subString);
                        	}
                        	
							// Suffix match: the stripped number must have at least 7 characters
							// and end the found number, e.g. "123456789" matches "99123456789";
							// other prefixes leave subString null, so there is no match.
							if (AppUtils.isNotEmpty(subString) && subString.length() >= 7 && AppUtils.isNotEmpty(name) && name.length() >= subString.length() && subString.equalsIgnoreCase(name.substring(name.length()-subString.length()))) {
								Logger.debug("isBugosContactExit",  name + " number sub string: "+name.substring(name.length()-subString.length()));
								match = true;
							}
                        }
						
                        // alertedIds covers the whole loop over numbers, so a contact holding
                        // several MTC numbers raises only one alert.
                        if (match && ! alertedIds.contains(_id)) {
                            // The alert is shown on the current MCClient instance through a
                            // handler on the main looper, so this can run off the UI thread.
                            AppUtils.showMessage(MCClient.getCurrentInstance(), 
                            			String.format(context.getResources().getString(R.string.bogus_contact_alert), displayName, name), 
                            			new Handler(Looper.getMainLooper()));
                            alertedIds.add(_id);
                        }
                        cursor.moveToNext();
						
                        // Once true, isContactFound stays true for all later rows and numbers.
                        isContactFound = (isContactFound || match);
                    }			        	
                }
            } catch (Exception e) {
            	AppUtils.logException(LOG_TAG, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
		}
		
		return isContactFound;
	}
	
	
	/**
	 * Deletes all raw contacts that carry the magic cookie.
	 */
	private static synchronized void deleteBogusContactsByCookie(Context context) {
		Logger.debug(LOG_TAG, "deleteBogusContactsWithCookie() start");
		
		if (context == null) {
			Logger.warn(LOG_TAG, "deleteBogusContactsWithCookie(): provided context is null, aborting...");
			return;
		}
		
		// Find all bogus contacts, based on the magic cookie.
		ArrayList ids = new ArrayList();
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			// Matches any data row whose DATA1 equals the cookie; for note rows DATA1 holds the
			// note text, so this finds the rows created by createBogusContact.
			cursor = cr.query(
					ContactsContract.Data.CONTENT_URI, 
					null, 
					ContactsContract.Data.DATA1 + " LIKE '" + MAGIC_COOKIE + "'", 
					null, 
					null);

			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					while (cursor.moveToNext()) {
						long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						// Boxed Long ids are compared by value, so a raw contact with several
						// matching rows is deleted once.
						if (! ids.contains(contactId)) {
							ids.add(contactId);
						}
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, e);
		} finally {
			if (cursor != null) cursor.close();
		}
		
		if (! ids.isEmpty()) {
			ArrayList ops = new ArrayList();
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
			for (Iterator it = ids.iterator(); it.hasNext();) {
				long contactId = ((Long)it.next()).longValue();
				// The builder is reused, but each build() takes the selection set just before it,
				// so every operation deletes exactly one raw contact id.
				builder.withSelection(ContactsContract.RawContacts._ID + "=?", new String[] { String.valueOf(contactId) });
				ops.add(builder.build());
			}
				
			try {
				ContentResolver cr = context.getContentResolver();
				ContentProviderResult[] res = cr.applyBatch(ContactsContract.AUTHORITY, ops);
				// Success is logged from the first operation's row count alone.
				if (res[0].count.intValue() == 0) {
					Logger.warn(LOG_TAG, MCClient.clientBrand + " - Deleting bogus contacts with magic cookie failed!");
				} else {
					Logger.info(LOG_TAG, MCClient.clientBrand + " - Bogus contacts with magic cookie deleted!");
				}
			} catch (Exception e) {
				AppUtils.logException(LOG_TAG, MCClient.clientBrand + " - Deleting bogus contact with magic cookie failed with exception: ", e);
			}
		}
		
		Logger.debug(LOG_TAG, "deleteBogusContactsWithCookie() end");
	}
	
	/**
	 * Delete the current bogus contact created by this app, based on its
	 * id stored in the default preferences.
	 * @return true if the contact was deleted
	 */
	private static synchronized boolean deleteCurrentBogusContact(Context context) {
		Logger.debug(LOG_TAG, "deleteCurrentBogusContact() start");
		
		if (context == null) {
			Logger.warn(LOG_TAG, "deleteCurrentBogusContact(): provided context is null, aborting...");
			return false;
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no id was ever stored or it was already cleared.
		long id = sp.getLong(BOGUS_CONTACT_ID_KEY, -1);

		boolean deleted = false;
		if (id != -1) {
			// The stored id is the id of the raw contact.
			Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts._ID + " = '" + id + "'", null, null);

			// Checks that the raw contact still exists before deleting it; if it is gone, deleted
			// stays false and the caller falls back to the cookie sweep.
			if (cursor != null && cursor.getCount() > 0) {
				ArrayList ops = new ArrayList();
				ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
				builder.withSelection(ContactsContract.RawContacts._ID + " = ?", new String[] { String.valueOf(id) });
				ops.add(builder.build());

				try {
					ContentResolver cr = context.getContentResolver();
					ContentProviderResult[] res = cr.applyBatch(ContactsContract.AUTHORITY, ops);
					if (res[0].count == 0) {
						Logger.warn(LOG_TAG, MCClient.clientBrand + " - Deleting bogus contact failed with id " + id + "!");
					} else {
						deleted = true;
						Logger.info(LOG_TAG, MCClient.clientBrand + " - Bogus contact deleted with id: " + id);
					}
				} catch (Exception e) {
					AppUtils.logException(LOG_TAG, MCClient.clientBrand + " - Deleting bogus contact with id " + id + " failed with exception: ", e);
				}
			} else {
				Logger.debug(LOG_TAG, MCClient.clientBrand + " - No bogus contact found with id " + id + "!");
			}

			// Closed only after the batch, since the cursor is used just for the existence check.
			if (cursor != null) cursor.close();
			
			// Clear the stored id.
			SharedPreferences.Editor edit = sp.edit();
			// The key is removed whenever an id was stored, even after a failed delete, so the
			// next deletion skips the id and relies on the cookie sweep.
			edit.remove(BOGUS_CONTACT_ID_KEY);
			edit.commit();
		}
		
		Logger.debug(LOG_TAG, "deleteCurrentBogusContact() end");
		return deleted;
	}
}
