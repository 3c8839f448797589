/*
 * Keeps an in-memory copy of the device address book for the client and answers contact lookups
 * from it. A loader thread reads contact ids, raw-contact groupings, structured names, phone
 * numbers and, when IM is on, in-domain emails and IM ids into per-load hash tables keyed by raw
 * contact id. It then merges these per contact into the static all, favorite and display lists.
 * The completion step in loaderTask is posted through handler to the thread that started the load;
 * it sets loaded, wakes waiters on lock, calls the search listeners and may start presence
 * subscriptions. The loaded, loading, reloadPending and cleanUpPending flags hold back a reload or
 * clean-up that arrives during a load until that load completes.
 */
package com.jalreto.mcclient.contacts;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.PresenceContactsListFragment;
import com.jalreto.mcclient.service.ContactInfo;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Loads the device contacts in a background thread and keeps the lists of all, favorite and display contacts.
 */
@SuppressWarnings("deprecation")
public final class ContactsHandler
{
	static final String		TAG						= "ContactsHandler";

	/**
	 * Every contact the merge creates is appended here. cleanUp does not reset this list, and
	 * getContacts hands it out only while loaded is set.
	 */
	static ArrayList		allContacts				= new ArrayList( 100 );

	/**
	 * Holds contacts with an IM address, or in SIP contact mode the ticked ones. It is null after
	 * cleanUp until loadContacts creates it again.
	 */
	static ArrayList		favoriteContacts;
	/**
	 * Created empty on every loadContacts call. In SIP contact mode it holds the contacts that
	 * have an IM user name.
	 */
	static ArrayList		displayContacts;

	/**
	 * Copy made by setCorpContacts. Only getNameFromCorpNumber searches it.
	 */
	private static Vector	corpContacts;

	/**
	 * Search callbacks; each gets enableSearchControls when a load completes.
	 */
	static List				listeners				= new ArrayList();

	/**
	 * Created on the thread that calls loadContacts when a first load starts, so completion steps
	 * run on that thread. new Handler() needs that thread to have a Looper, and reloadContacts
	 * reuses this handler.
	 */
	static Handler			handler;

	/**
	 * Monitor notified once loaded becomes true, for threads that wait for a load.
	 */
	static Object			lock					= new Object();

	static ContentObserver	contactsObserver		= null;

	/**
	 * Read by the loader thread for every query. loadContacts and lookupContactAddress set it, and
	 * cleanUp clears it.
	 */
	static Context			context					= null;

	/**
	 * Recomputed on each load from the settings and domain. When false, no email or IM tables are
	 * read and the merge ignores addresses.
	 */
	static boolean			imEnabled				= false;
	/**
	 * IM host, compared as "@" + domain against emails and IM ids. lookupContactAddress sets it
	 * from the settings.
	 */
	static String			domain;

	static boolean			loaded					= false;
	static boolean			loading					= false;

	static boolean			ready					= false;

	/**
	 * Set when a reload or clean-up is requested while a load runs. The completion step acts on it
	 * once the load has finished.
	 */
	static boolean			reloadPending			= false;
	static boolean			cleanUpPending			= false;

	private static String	userName;
	private static String	ownerName;

	/**
	 * Set after the favorites have been handed to PresenceManager, and cleared by
	 * stopSubscriptionRefresher.
	 */
	static boolean			refresherRunning		= false;

	/**
	 * Default contact drawable, loaded by loadContacts and dropped by cleanUp.
	 */
	static public Drawable	contactPicture;

	/**
	 * Runs one full load and then posts the completion step, so the shared lists are only
	 * published on the handler thread.
	 */
	private static Runnable	loaderTask				= new Runnable()
													{
														@Override
														@SuppressWarnings( "synthetic-access" )
														public void run()
														{
															try
															{
																Logger.debug( TAG, "run() - loading contacts" );
																(new ContactsHandler()).loadContactTables();
															}
															catch ( Exception exc )
															{
																AppUtils.logException( TAG, "run() - exception occurred: ", exc );
																exc.printStackTrace();
																// The posted step below still runs after a failure,
																// so loaded ends up true and listeners and pending
																// requests are handled anyway.
																loading = false;
															}

															// the results are published on the thread that started the loader
															handler.post( new Runnable()
															{
																@Override
																public void run()
																{
																	Logger.debug( TAG, "loaderTask.run().Handler.run()" );

																	// The flags change under lock so that a thread woken
																	// by notifyAll sees loaded already set.
																	synchronized ( lock )
																	{
																		loaded = true;
																		loading = false;
																		lock.notifyAll();
																	}
																	notifyListeners();

																	if ( shouldLoadIm() ) startSubscriptionRefresher( context );

																	// A clean-up requested during the load wins over a
																	// plain reload; otherwise the contacts are read
																	// again with the same handler.
																	if ( reloadPending )
																	{
																		reloadPending = false;
																		if ( cleanUpPending )
																		{
																			cleanUpPending = false;
																			cleanUp();
																		}
																		else
																		{
																			reloadContacts();
																		}
																	}
																}
															} );

														}
													};

			/**
			 * Raw contact id to chosen IM id; filled by loadImIds only when IM is on, otherwise
			 * left null.
			 */
			HashMap					imIds;

			/**
			 * Visible contact ids in ascending order; the merge walks them in this order.
			 */
			ArrayList				contactIds;

			/**
			 * Contact id to the group of its raw contact ids.
			 */
			HashMap					aggregationTable;

			/**
			 * Raw contact id to its NameEntry; raw contacts without any name part have no entry.
			 */
			HashMap					nameTable;

			/**
			 * Raw contact id to a NumberEntry of non-fax numbers.
			 */
			HashMap					numberTable;

			/**
			 * Raw contact id to its first email address in the IM domain; filled only when IM is
			 * on.
			 */
			HashMap					emailTable;

	/**
	 * Starts a load only when none has finished or is running. It creates the handler on the
	 * calling thread before the loader thread can post to it.
	 */
	private static void startLoader()
	{
		if ( loaded == false && loading == false )
		{
			loading = true;
			handler = new Handler();
			new Thread( new ContactsReader(), "ContactsHandler-Loader" ).start();
		}
	}

	static void stopSubscriptionRefresher()
	{
		Logger.verbose( TAG, "stopSubscriptionRefresher() - stopping FmcSubscriptionRefresher" );
		// The flag is cleared whether or not a refresher was started.
		PresenceManager.stop();
		refresherRunning = false;
	}

	static void notifyListeners()
	{
		ContactSearchCallback callback;
		// The update clause runs after each body, so every listener is cast and then gets
		// enableSearchControls, in registration order.
		for ( Iterator iter = listeners.iterator(); iter.hasNext(); callback.enableSearchControls() )
			callback = (ContactSearchCallback) iter.next();

	}

	private static boolean shouldLoadIm()
	{
		// IM counts as on if either the last load enabled it or the settings do, and there is a
		// domain from the load or an IM host in the settings.
		return ( imEnabled || ClientSettings.isImEnabled() ) && ( AppUtils.isNotEmpty( domain ) || AppUtils.isNotEmpty( ClientSettings.getImHost() ) );
	}

	private static void registerObserver()
	{
		contactsObserver = new ContactsObserver( new Handler( context.getMainLooper() ) );
		// Passing true also watches every URI below the contacts authority. Callbacks run on the
		// main thread's Looper.
		context.getContentResolver().registerContentObserver( ContactsContract.AUTHORITY_URI, true, contactsObserver );
	}

	private static void unregisterObserver()
	{
		if ( contactsObserver != null ) AppUtils.getContext().getContentResolver().unregisterContentObserver( contactsObserver );
	}

	/**
	 * Runs on the loader thread and fills allContacts, favoriteContacts and displayContacts. The
	 * caller must have set context and created the lists first, which loadContacts does.
	 */
	final void loadContactTables()
	{
		Logger.debug( TAG, "loadContactTables() - start" );

		// The ids and the raw grouping must be read before the merge. Each loader logs its own
		// errors, so a failure leaves that table empty or partly filled and the merge still runs.
		queryAllContactIds();

		loadRawContacts();

		loadNames();
		Logger.debug( TAG, "loadContactTables() - loaded main lists - size names: " + nameTable.size() );

		try
		{
			loadNumbers();
			Logger.debug( TAG, "loadContactTables() - loaded nr list - size nrs: " + numberTable.size() );
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, "exception while trying to load contact nrs: ", exc );
		}

		try
		{
			// IM is enabled for this load only if the settings allow it and a domain is already
			// known. For example, with IM on but domain still null, no address is collected.
			imEnabled = ClientSettings.isImEnabled() && AppUtils.isNotEmpty( domain );
		}
		catch ( Exception exc )
		{
			imEnabled = false;
			AppUtils.logException( TAG, "exception while trying to load im settings: ", exc );
		}

		if ( imEnabled )
		{
			try
			{
				loadEmails();
				Logger.debug( TAG, "loadContactTables() - loaded email list - size email: " + emailTable.size() );
			}
			catch ( Exception exc )
			{
				AppUtils.logException( TAG, "exception while trying to load im-id tables:", exc );
			}

			try
			{
				loadImIds();
				Logger.debug( TAG, "loadContactTables() - loaded im list - size presence ids: " + imIds.size() );
			}
			catch ( Exception exc )
			{
				AppUtils.logException( TAG, "exception while trying to load im-id tables:", exc );
			}
		}

		Contact contact;
		NameEntry name = null;
		NumberEntry numbers = null;
		String emailAddress = null;

		String sipDomain = null;
		ArrayList<Long> selectedIds = null;
		boolean selectContacts = false;
		// In SIP contact mode the contacts ticked in the presence contacts list become favorites.
		// Each address is rebuilt from the IM user name plus "@" and the IM host.
		if ( AppUtils.isSipContactMode() )
		{
			selectContacts = true;
			sipDomain = "@" + ClientSettings.getImHost();
			selectedIds = PresenceContactsListFragment.getSelectedContactIds( context );
		}

		// merge the name, number and IM entries of all raw contacts of each contact
		for ( Iterator idIter = contactIds.iterator(); idIter.hasNext(); name = null, numbers = null, emailAddress = null )
		{
			long contactId = ( (Long) idIter.next() ).longValue();

			// A contact id without raw contacts has no group. Its numbers and address stay null,
			// so no Contact is created for it.
			RawContactGroup entry = (RawContactGroup) aggregationTable.get( Long.valueOf( contactId ) );
			if ( entry != null )
			{
				for ( Iterator rawIter = entry.rawContactIds.iterator(); rawIter.hasNext(); )
				{
					long rawId = ( (Long) rawIter.next() ).longValue();
					// Raw ids in a group are ascending, so the lowest raw contact that has a name
					// supplies it.
					if ( name == null && nameTable.containsKey( Long.valueOf( rawId ) ) ) name = (NameEntry) nameTable.get( Long.valueOf( rawId ) );
					// The first raw contact's NumberEntry object is kept and later ones are merged
					// into it.
					if ( numberTable != null && numberTable.containsKey( Long.valueOf( rawId ) ) )
						if ( numbers == null )
							numbers = (NumberEntry) numberTable.get( Long.valueOf( rawId ) );
						else
							NumberEntry.mergeWith( numbers, (NumberEntry) numberTable.get( Long.valueOf( rawId ) ) );
					if ( !imEnabled ) continue;
					if ( imIds != null && imIds.containsKey( Long.valueOf( rawId ) ) && ( emailAddress == null || !emailAddress.contains( "@" + domain ) ) ) emailAddress = (String) imIds.get( Long.valueOf( rawId ) );
					if ( emailTable != null && emailTable.containsKey( Long.valueOf( rawId ) ) && ( emailAddress == null || !emailAddress.contains( "@" + domain ) ) ) emailAddress = (String) emailTable.get( Long.valueOf( rawId ) );
				}
			}
			else
			{
				Logger.warn( TAG, "loadContactTables() - aggregationTable is null!" );
				emailAddress = null;
				name = null;
			}

			if ( name == null )
			{
				// Falls back to the aggregate display name. If that lookup also returns null, the
				// NameEntry holds nulls.
				String lookupName = lookupDisplayName( contactId );
				name = new NameEntry( lookupName, lookupName );
			}

			// Contacts with neither a phone number nor an IM address are left out of every list.
			if ( numbers != null || emailAddress != null )
			{
				ContactInfo vCard = new ContactInfo( name.fullName, name.shortName );
				vCard.setSipAddress( emailAddress );

				contact = new Contact( name.fullName, EntryType.LOCAL, contactId, vCard, name.shortName, emailAddress );

				allContacts.add( contact );

				// selectedIds is non-null only in SIP contact mode, so this branch covers that
				// mode.
				if ( selectedIds != null )
				{
					String number = contact.getImUsername( context );
					if ( AppUtils.isNotEmpty( number ) )
					{
						vCard.getImAddresses().clear();
						vCard.setSipAddress( number + sipDomain );
						displayContacts.add( contact );

						if ( selectedIds.contains( contactId ) ) favoriteContacts.add( contact );
					}

				}
				else
				{
					// Outside SIP contact mode, any contact with an address becomes a favorite.
					// selectContacts is true here only if the mode is on but no selection list
					// came back.
					if ( AppUtils.isNotEmpty( emailAddress ) ) favoriteContacts.add( contact );

					else if ( selectContacts && AppUtils.isNotEmpty( contact.getImUsername( context ) ) ) displayContacts.add( contact );

				}
			}
		}

		// The tables are only needed during the merge and are released with this instance.
		contactIds = null;
		aggregationTable = null;
		nameTable = null;
		numberTable = null;
		emailTable = null;
		imIds = null;

		Logger.debug( TAG, "loadContactTables() - end" );
	}

	/**
	 * Returns only contacts in a visible group, sorted by id. The caller owns and closes the
	 * cursor.
	 */
	private static Cursor queryContactIds()
	{
		String[] projection =
		{
			Contacts._ID
		};

		String selection = Contacts.IN_VISIBLE_GROUP + " > ? ";
		String[] selectionArgs =
		{
			"0"
		};
		String sortOrder = Contacts._ID;

		Cursor c = context.getContentResolver().query( Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder );

		return c;
	}

	/**
	 * Cursor of every raw contact id with its contact id, sorted by raw id; the caller closes it.
	 */
	private static Cursor queryRawContacts()
	{
		String[] projection =
		{
				RawContacts._ID, RawContacts.CONTACT_ID
		};

		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = RawContacts._ID;

		Cursor c = context.getContentResolver().query( RawContacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder );

		return c;
	}

	/**
	 * Cursor of structured-name rows, one or more per raw contact; the caller closes it.
	 */
	private static Cursor queryNameData()
	{
		String[] projection =
		{
				Data.RAW_CONTACT_ID, StructuredName.DISPLAY_NAME, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME
		};

		String selection =
				Data.MIMETYPE + " = ? ";
		String[] selectionArgs =
		{
				StructuredName.CONTENT_ITEM_TYPE
		};
		String sortOrder = null;

		Cursor c = context.getContentResolver().query( Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder );

		return c;
	}

	/**
	 * Cursor of phone rows with their type and number; the caller closes it.
	 */
	private static Cursor queryPhoneData()
	{
		String[] projection =
		{
				Data.RAW_CONTACT_ID, Phone.TYPE, Phone.NUMBER
		};

		String selection =
				Data.MIMETYPE + " = ? ";
		String[] selectionArgs =
		{
			Phone.CONTENT_ITEM_TYPE
		};
		String sortOrder = null;

		Cursor c = context.getContentResolver().query( Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder );

		return c;
	}

	/**
	 * Cursor of all email rows; the caller closes it.
	 */
	private static Cursor queryEmailData()
	{
		String[] projection =
		{
				Data.RAW_CONTACT_ID, Email.DATA
		};

		String selection =
				Data.MIMETYPE + " = ? ";
		String[] selectionArgs =
		{
			Email.CONTENT_ITEM_TYPE
		};
		String sortOrder = null;

		Cursor c = context.getContentResolver().query( Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder );

		return c;
	}

	/**
	 * Cursor of all IM rows; the caller closes it.
	 */
	private static Cursor queryImData()
	{
		String[] projection =
		{
				Data.RAW_CONTACT_ID, Im.DATA
		};

		String selection =
				Data.MIMETYPE + " = ? ";
		String[] selectionArgs =
		{
			Im.CONTENT_ITEM_TYPE
		};
		String sortOrder = null;

		Cursor c = context.getContentResolver().query( Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder );

		return c;
	}

	/**
	 * Leaves an empty list when there are no rows. A null cursor fails in getCount, is logged, and
	 * also leaves the list empty.
	 */
	private void queryAllContactIds()
	{
		contactIds = new ArrayList();

		Cursor c = null;

		try
		{
			c = queryContactIds();

			int numRecords = c.getCount();
			if ( numRecords <= 0 )
			{
				c.close();
				return;
			}

			int colIndex0 = c.getColumnIndex( Contacts._ID );

			c.moveToFirst();
			for ( int i = 0; i < numRecords; ++i )
			{
				long id = c.getLong( colIndex0 );

				contactIds.add( id );

				c.moveToNext();
			}
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}
	}

	/**
	 * Groups raw contact ids under their contact id. For example, rows (10→3), (11→5), (12→3) give
	 * {3: [10, 12], 5: [11]}, ascending within each group because of the sort order.
	 */
	final void loadRawContacts()
	{
		aggregationTable = new HashMap();
		Cursor c = null;
		try
		{
			String[] projection =
			{
					RawContacts._ID, RawContacts.CONTACT_ID
			};

			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = RawContacts._ID;
			c = context.getContentResolver().query( RawContacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder );
			int numRecords = c.getCount();
			if ( numRecords <= 0 )
			{
				c.close();
				return;
			}
			int colIndexId = c.getColumnIndex( RawContacts._ID );
			int colIndexContactId = c.getColumnIndex( RawContacts.CONTACT_ID );
			c.moveToFirst();
			for ( int i = 0; i < numRecords; i++ )
			{
				long contactId = c.getLong( colIndexContactId );

				if ( aggregationTable.containsKey( Long.valueOf( contactId ) ) )
				{
					RawContactGroup entry = (RawContactGroup) aggregationTable.get( Long.valueOf( contactId ) );
					entry.rawContactIds.add( Long.valueOf( c.getLong( colIndexId ) ) );
				}
				else
				{
					RawContactGroup entry = new RawContactGroup();
					entry.rawContactIds.add( Long.valueOf( c.getLong( colIndexId ) ) );
					aggregationTable.put( Long.valueOf( contactId ), entry );
				}
				c.moveToNext();
			}
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}
	}

	/**
	 * Builds each name as family, given and middle name joined with spaces, and uses the family
	 * name as the short name. For example, "Smith", "Anna" and no middle name give "Smith Anna "
	 * with a trailing space and short name "Smith"; a row with only display name "Bob" gives "Bob"
	 * with a null short name.
	 */
	final void loadNames()
	{
		nameTable = new HashMap();
		Cursor c = null;
		try
		{
			String[] namesProj =
			{
					Data.RAW_CONTACT_ID, StructuredName.DISPLAY_NAME, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME
			};
			String selection =
					Data.MIMETYPE + " = ? ";
			String[] selectionArgs =
			{
					StructuredName.CONTENT_ITEM_TYPE
			};
			String sortOrder = null;
			c = context.getContentResolver().query( Data.CONTENT_URI, namesProj, selection, selectionArgs, sortOrder );
			int numRecords = c.getCount();
			if ( numRecords <= 0 )
			{
				c.close();
				return;
			}
			int idIndex = c.getColumnIndex( Data.RAW_CONTACT_ID );
			int nameIndex = c.getColumnIndex( StructuredName.DISPLAY_NAME );
			int familyNameIndex = c.getColumnIndex( StructuredName.FAMILY_NAME );
			int givenNameIndex = c.getColumnIndex( StructuredName.GIVEN_NAME );
			int midNameIndex = c.getColumnIndex( StructuredName.MIDDLE_NAME );
			c.moveToFirst();
			for ( int i = 0; i < numRecords; i++ )
			{
				// family name first, the display name only if no name parts are set
				String name = "";
				if ( c.getString( familyNameIndex ) != null ) name = name + c.getString( familyNameIndex ) + " ";
				if ( c.getString( givenNameIndex ) != null ) name = name + c.getString( givenNameIndex ) + " ";
				if ( c.getString( midNameIndex ) != null ) name = name + c.getString( midNameIndex );
				if ( name.length() == 0 && c.getString( nameIndex ) != null ) name = name + c.getString( nameIndex );
				// Rows with no name parts at all are skipped. A later name row for the same raw
				// contact replaces an earlier one.
				if ( name.length() > 0 ) nameTable.put( c.getLong( idIndex ), new NameEntry( name, c.getString( familyNameIndex ) ) );

				c.moveToNext();
			}
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}
	}

	/**
	 * Collects each raw contact's phone numbers as a map from number string to type.
	 */
	final void loadNumbers()
	{
		numberTable = new HashMap();
		Cursor c = null;
		try
		{
			String[] phoneProj =
			{
					Data.RAW_CONTACT_ID, Phone.TYPE, Phone.NUMBER
			};
			String selection =
					Data.MIMETYPE + " = ? ";
			String[] selectionArgs =
			{
				Phone.CONTENT_ITEM_TYPE
			};
			String sortOrder = null;
			c = context.getContentResolver().query( Data.CONTENT_URI, phoneProj, selection, selectionArgs, sortOrder );
			int numRecords = c.getCount();
			if ( numRecords <= 0 )
			{
				c.close();
				return;
			}
			int idIndex = c.getColumnIndex( Data.RAW_CONTACT_ID );
			int typeIndex = c.getColumnIndex( Phone.TYPE );
			int numberIndex = c.getColumnIndex( Phone.NUMBER );
			c.moveToFirst();
			for ( int i = 0; i < numRecords; i++ )
			{
				// Phone types 4, 5 and 13 are the platform's work, home and other fax types.
				switch ( c.getInt( typeIndex ) )
				{
					// fax numbers are skipped
					case 4:
					case 5:
					case 13:
						break;

					default:
						NumberEntry entry = (NumberEntry) numberTable.get( Long.valueOf( c.getLong( idIndex ) ) );
						if ( entry == null )
						{
							entry = new NumberEntry();
							numberTable.put( Long.valueOf( c.getLong( idIndex ) ), entry );
						}
						// A number listed twice on one raw contact is stored once, with the type
						// of the later row.
						entry.numbers.put( c.getString( numberIndex ), Integer.valueOf( c.getInt( typeIndex ) ) );
						break;
				}
				c.moveToNext();
			}
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}
	}

	/**
	 * Reads only when IM is on, because domain must be set for the suffix test.
	 */
	final void loadEmails()
	{
		emailTable = new HashMap();
		Cursor c = null;
		try
		{
			String[] emailProj =
			{
					Data.RAW_CONTACT_ID, Email.DATA
			};
			String selection =
					Data.MIMETYPE + " = ? ";
			String[] selectionArgs =
			{
					Email.CONTENT_ITEM_TYPE,
			};

			String sortOrder = null;
			c = context.getContentResolver().query( Data.CONTENT_URI, emailProj, selection, selectionArgs, sortOrder );
			if ( c == null )
			{
				Logger.info( TAG, "failed to create contacts email cursor" );
				return;
			}
			int numRecords = c.getCount();
			if ( numRecords <= 0 )
			{
				c.close();
				return;
			}
			int idIndex = c.getColumnIndex( Data.RAW_CONTACT_ID );
			int emailIndex = c.getColumnIndex( Email.DATA );
			c.moveToFirst();
			for ( int i = 0; i < numRecords; i++ )
			{
				// only the first address in the IM domain of each raw contact is kept
				if ( c.getString( emailIndex ).endsWith( "@" + domain ) && !emailTable.containsKey( Long.valueOf( c.getLong( idIndex ) ) ) ) emailTable.put( Long.valueOf( c.getLong( idIndex ) ), c.getString( emailIndex ) );
				c.moveToNext();
			}
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}
	}

	/**
	 * Chooses one IM id per raw contact.
	 */
	final void loadImIds()
	{
		imIds = new HashMap();
		Cursor c = null;
		try
		{
			String[] imProj =
			{
					Data.RAW_CONTACT_ID, Im.DATA
			};

			String selection =
					Data.MIMETYPE + " = ? ";
			String[] selectionArgs =
			{
					Im.CONTENT_ITEM_TYPE,
			};
			String sortOrder = null;
			c = context.getContentResolver().query( Data.CONTENT_URI, imProj, selection, selectionArgs, sortOrder );
			if ( c == null )
			{
				Logger.info( TAG, "failed to create contacts im cursor" );
				return;
			}
			int numRecords = c.getCount();
			if ( numRecords <= 0 )
			{
				c.close();
				return;
			}
			int idIndex = c.getColumnIndex( Data.RAW_CONTACT_ID );
			int imIndex = c.getColumnIndex( Im.DATA );
			c.moveToFirst();
			for ( int i = 0; i < numRecords; i++ )
			{
				// an id in the IM domain always wins, other ids only if they are not from a public IM service
				String imId = c.getString( imIndex );
				if ( imId.contains( "@" + domain ) )
					imIds.put( Long.valueOf( c.getLong( idIndex ) ), imId );
				else if ( !imIds.containsKey( Long.valueOf( c.getLong( idIndex ) ) ) )
					if ( imId.contains( "@" ) && ( !imId.contains( "@aim" ) && !imId.contains( "@aol" ) && !imId.contains( "@qq" ) && !imId.contains( "@yahoo" ) && !imId.contains( "@chat.facebook.com" ) ) )
					{
						imIds.put( Long.valueOf( c.getLong( idIndex ) ), c.getString( imIndex ) );
					}
				c.moveToNext();
			}
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}
	}

	/**
	 * Returns the decoded photo, or null when context is null, the id is not positive, no photo
	 * exists or the read fails. The local contactPicture hides the static drawable of the same
	 * name.
	 */
	@SuppressLint( "NewApi" )
	public static Bitmap loadContactPicture( Context context, long id, boolean highRes )
	{
		Bitmap contactPicture = null;

		if ( context != null && id > 0 )
		{
			try
			{
				Uri uri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, id );

				InputStream input = null;

				// The high-resolution flag is only passed on API 14 and later; older releases use
				// the call without it.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
					input = Contacts.openContactPhotoInputStream( context.getContentResolver(), uri, highRes );
				else
					input = Contacts.openContactPhotoInputStream( context.getContentResolver(), uri );

				if ( input != null )
				{
					Bitmap bitmap = BitmapFactory.decodeStream( input );
					input.close();
					contactPicture = bitmap;
				}
			}
			catch ( SecurityException exc )
			{
				// A missing contacts permission is logged at info level rather than as an error,
				// and null is returned.
				Logger.info( TAG, "loadContactPicture() failed - READ_CONTACTS permission denied: " + exc.toString() );
			}
			catch ( Exception exc )
			{
				AppUtils.logException( TAG, "loadContactPicture() - Exception occurred:", exc );
			}
		}

		return contactPicture;
	}

	/**
	 * Linear scan of allContacts that returns the first contact with the id, or null.
	 */
	public static Contact getContactById( long id )
	{
		if ( allContacts != null )
		{
			for ( Iterator iter = allContacts.iterator(); iter.hasNext(); )
			{
				Contact contact = (Contact) iter.next();
				if ( contact.getId() == id ) return contact;
			}

		}
		return null;
	}

	/**
	 * Looks for a contact whose number equals the address, first in the favorites and then in the
	 * presence favorites. When neither matches, it returns a TEMP contact with id -1 that uses the
	 * address for every string field. An empty or null address gives a blank Contact.
	 */
	public static Contact findContact( String a_address )
	{
		Contact contact = null;
		if ( AppUtils.isNotEmpty( a_address ) ) {
			for ( Iterator iter = favoriteContacts.iterator(); iter.hasNext(); )
			{
				contact = (Contact) iter.next();
				if ( a_address.equals( contact.getNumber() ) )
					return contact;
			}
			// none in favorite contacts, try the presence favorites and finally create a temp contact
			List allContacts = ContactChangeNotifier.getInstance( context == null ? AppUtils.getContext() : context ).getContactsByType( ContactChange.FAVORITES_PRESENCE );
			if ( allContacts != null )
				for ( Iterator iter = allContacts.iterator(); iter.hasNext(); )
				{
					contact = (Contact) iter.next();
					if ( a_address.equals( contact.getNumber() ) )
						return contact;
				}
			return new Contact( a_address, EntryType.TEMP, -1, null, a_address, a_address );
		}
		else
			contact = new Contact();
		return contact;
	}

	/**
	 * Resolves a phone number through the platform phone lookup and then searches allContacts for
	 * the matched id. It returns null when nothing matches, when the contact is not loaded here,
	 * or when the query fails.
	 */
	private static Contact findContactByPhone( String strPhone, Context ctx )
	{
		Cursor cursor = null;
		Long contactID = 0L;
		Contact contact = null;

		try
		{
			String[] projection =
			{
				ContactsContract.PhoneLookup._ID
			};

			Uri uri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode( strPhone ) );

			cursor = ctx.getContentResolver().query( uri, projection, null, null, null );
			// Only the first match is used; an id of 0 means no match.
			if ( cursor != null && cursor.moveToFirst() ) contactID = Long.valueOf( cursor.getLong( 0 ) );

			if ( contactID != 0 ) contact = getContactById( contactID.longValue() );

		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( cursor != null ) cursor.close();
		}
		return contact;
	}

	/**
	 * LOCAL contacts and FAVORITE contacts with a positive id are rebuilt from the address book;
	 * the flag passed differs between the two. Other favorites are looked up by id in
	 * ContactChangeNotifier, and any other type, or any failure, falls back to the contact's own
	 * vCard.
	 */
	public static ContactInfo getAccumulatedVCard( Contact contact, Context context )
	{
		ContactInfo vcard = null;
		if ( contact == null || context == null ) return vcard;

		try
		{
			if ( contact.getType() == EntryType.LOCAL )
			{
				Logger.debug( TAG, "getAccumulatedVCard() - local contact" );
				vcard = NativeContactsLoader.getInstance( context ).buildContactInfo( contact, false );
			}
			else
			if ( contact.getType() == EntryType.FAVORITE )
			{
				if ( contact.getId() > 0 )
				{
					Logger.debug( TAG, "getAccumulatedVCard() - favorite contact with local id. load local contact" );
					vcard = NativeContactsLoader.getInstance( context ).buildContactInfo( contact, true );
				}
				else
				{
					Logger.debug( TAG, "getAccumulatedVCard() - favorite contact" );
					Contact fullContact = ContactChangeNotifier.getInstance( context ).getContactById( contact.getId() );
					vcard = fullContact == null ? contact.getVCard() : fullContact.getVCard();
				}
			}
			else
				vcard = contact.getVCard();
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, "getAccumulatedVCard() - Exception occurred:", exc );
			vcard = contact.getVCard();
		}

		return vcard;
	}

	/**
	 * Turns a one-based selection into an option. For example, 0 gives "", 2 gives optionList[1],
	 * and 9 on a three-item list gives optionList[0]. With an empty array the fallback throws as
	 * well.
	 */
	public static final CharSequence selectSequence( int sel, CharSequence optionList[] )
	{
		CharSequence selection = "";
		if ( sel != 0 )
		{
			sel--;
			try
			{
				selection = optionList[sel];
			}
			catch ( ArrayIndexOutOfBoundsException exc )
			{
				selection = optionList[0];
			}
		}
		return selection;
	}

	/**
	 * Sets the static context if it is unset and refreshes domain from the settings before the
	 * lookups. An in-domain email comes first, then an IM address.
	 */
	private static String lookupContactAddress( long contactId, Context context )
	{
		if ( ContactsHandler.context == null ) ContactsHandler.context = context.getApplicationContext();
		domain = ClientSettings.getImHost();

		String emailAddress = lookupEmailAddress( String.valueOf( contactId ) );

		if ( AppUtils.isEmpty( emailAddress ) ) emailAddress = lookupImAddress( String.valueOf( contactId ) );

		return emailAddress;
	}

	/**
	 * Before the first load this starts one, unless one is already starting. During a running load
	 * it only marks the reload as pending.
	 */
	public static void reloadContacts()
	{
		if ( !loaded )
		{
			if ( !loading ) loadContacts( AppUtils.getContext() );
			return;
		}
		// A reload during a running load is marked pending; the running load then starts over.
		if ( loading )
		{
			reloadPending = true;
			Logger.debug( TAG, "reloadContacts()" );
			return;
		}

		// Reuses the handler from the first load, so the result is posted to that thread.
		loading = true;
		new Thread( new ContactsReader(), "ContactsHandler-ReLoader" ).start();
	}

	/**
	 * Hands the favorites and the presence favorites to PresenceManager once ContactChangeNotifier
	 * has loaded its favorites. Otherwise it registers a FavoritesLoadedListener instead.
	 */
	public static void startSubscriptionRefresher( Context context )
	{
		if ( context != null )
		{
			ContactChangeNotifier.getInstance( context );
			if ( ContactChangeNotifier.isLoaded( ContactChange.FAVORITES ) )
			{
				List presenceContacts = ( ContactChangeNotifier.getInstance( context ) ).getContactsByType( ContactChange.FAVORITES_PRESENCE );
				PresenceManager.getInstance( context ).onContactsReady( favoriteContacts, presenceContacts );
				refresherRunning = true;
			}
			else
			{
				ContactChangeNotifier.addListener( new FavoritesLoadedListener( context ) );
			}
		}
	}

	public static void addListener( ContactSearchCallback listener )
	{
		listeners.add( listener );
	}

	public static void removeFavorite( Contact favorite )
	{
		favoriteContacts.remove( favorite );
	}

	/**
	 * Copies the list, so later changes to the caller's list are not seen.
	 */
	public static void setCorpContacts( ArrayList contacts )
	{
		corpContacts = new Vector( contacts );
	}

	public static void setReady( boolean isReady )
	{
		ready = isReady;
	}

	/**
	 * Returns the aggregate display name of one contact, or null when context is unset, no row
	 * matches or the query fails.
	 */
	private static String lookupDisplayName( long contactId )
	{
		String displayName = null;

		if ( context == null ) return null;

		String[] projection =
		{
			Contacts.DISPLAY_NAME
		};

		String selection = Contacts._ID + " = ? ";

		String[] selectionArgs =
		{
			"" + contactId
		};

		Cursor c = null;

		try
		{
			c = context.getContentResolver().query( Contacts.CONTENT_URI, projection, selection, selectionArgs, null );
			if ( c != null ) if ( c.moveToFirst() ) displayName = c.getString( 0 );
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}

		return displayName;
	}

	/**
	 * Compares the value with every number, email, SIP number, IM address, other number and the
	 * SIP address of each corporate contact. The scan does not stop at a match, so the last
	 * matching contact's name is returned, or null if none matches. An exception skips the
	 * remaining checks for that contact only.
	 */
	public static String getNameFromCorpNumber( String number )
	{
		String contactName = null;

		if ( corpContacts != null && !corpContacts.isEmpty() )
		{
			for ( Iterator corpContactsIter = corpContacts.iterator(); corpContactsIter.hasNext(); )
			{
				Contact contact = (Contact) corpContactsIter.next();
				ContactInfo vcard = contact.getVCard();
				if ( vcard == null ) continue;
				try
				{

					for ( Iterator iter = vcard.getNumbers().iterator(); iter.hasNext(); )
					{
						String num = (String) iter.next();
						if ( num.equals( number ) ) contactName = contact.getName();
					}

					for ( Iterator iter = vcard.getEmails().iterator(); iter.hasNext(); )
					{
						String email = (String) iter.next();
						if ( email.equals( number ) ) contactName = contact.getName();
					}

					for ( Iterator iter = vcard.getSipNumbers().iterator(); iter.hasNext(); )
					{
						String sip = (String) iter.next();
						if ( sip.equals( number ) ) contactName = contact.getName();
					}

					for ( Iterator iter = vcard.getImAddresses().iterator(); iter.hasNext(); )
					{
						String im = (String) iter.next();
						if ( im.equals( number ) ) contactName = contact.getName();
					}

					for ( Iterator iter = vcard.getOtherNumbers().iterator(); iter.hasNext(); )
					{
						String other = (String) iter.next();
						if ( other.equals( number ) ) contactName = contact.getName();
					}

					if ( AppUtils.isNotEmpty( vcard.getSipAddress() ) && ( vcard.getSipAddress() ).equals( number ) ) contactName = contact.getName();
				}
				catch ( Exception exc )
				{
					exc.printStackTrace();
				}
			}

		}
		Logger.info( TAG, "getNameFromCorpNumber(" + number + ") = " + contactName );
		return contactName;
	}

	/**
	 * The observer and presence refresher stop at once, even when the rest of the clean-up is
	 * deferred.
	 */
	public static void cleanUp()
	{
		Logger.debug( TAG, "cleanUp()" );

		if ( contactsObserver != null ) AppUtils.getContext().getContentResolver().unregisterContentObserver( contactsObserver );
		contactsObserver = null;
		stopSubscriptionRefresher();

		// During a load, the lists stay in place until the completion step calls cleanUp again.
		if ( loading )
		{
			reloadPending = true;
			cleanUpPending = true;
			return;
		}

		loaded = false;
		loading = false;

		// allContacts is kept, so a later load appends to it.
		favoriteContacts = null;
		displayContacts = null;
		contactPicture = null;
		context = null;
	}

	/**
	 * Prepares the context, owner names and lists, registers the observer and starts a load if
	 * none has finished or is running. A null ctx keeps the previous context.
	 */
	public static void loadContacts( Context ctx )
	{
		if ( ctx != null ) context = ctx;
		Logger.info( TAG, "loadContacts(Context ctx)" );

		if ( ctx != null )
		{
			contactPicture = ctx.getResources().getDrawable( R.drawable.ic_contact_picture );
			ownerName = ctx.getString( R.string.im_owner );
		}

		// The SIP user name is used when one is set; otherwise the localized owner string is used.
		userName = AppUtils.isEmpty( ClientSettings.getSipUsername() ) ? ownerName : ClientSettings.getSipUsername();

		if ( allContacts == null ) allContacts = new ArrayList( 100 );
		if ( favoriteContacts == null ) favoriteContacts = new ArrayList();
		// Always replaced, so display contacts from an earlier load are dropped before the next
		// merge.
		displayContacts = new ArrayList();

		// Address book changes mark the contacts for a reload.
		if ( contactsObserver == null && context != null ) registerObserver();

		// A new load request replaces a clean-up still waiting for a running load; the pending
		// reload then loads the contacts again.
		cleanUpPending = false;

		// Same start step as startLoader, including creating the handler on this thread.
		if ( loaded == false && loading == false )
		{
			loading = true;
			handler = new Handler();
			new Thread( new ContactsReader(), "ContactsHandler-Loader" ).start();
		}
	}

	/** Ends a load, successful or not. */
	static void finishLoad()
	{
		// loaded is left as it is, so a first load that failed can be started again only if loaded
		// is still false.
		loading = false;
	}

	/**
	 * Drops a load that a reload or clean-up request overtook; the completion posted here carries
	 * out the request once the loader has let go of the lists.
	 */
	static void resetLoadState()
	{
		loaded = false;
		loading = false;
		// handler must already exist, meaning a load was started through loadContacts or
		// startLoader first.
		handler.post( new ContactsReadCallback( null ) );
	}

	/**
	 * Rebuilds the favourites (in SIP contact mode the contacts ticked in the presence contacts list)
	 * and restarts the presence subscriptions with them.
	 */
	public static void loadFavorites( Context ctx )
	{
		if ( AppUtils.isSipContactMode() && favoriteContacts != null && displayContacts != null )
		{
			// Favorites become the display contacts whose ids are ticked. The list object is
			// cleared in place, so holders of getFavorites see the change.
			ArrayList selectedIds = PresenceContactsListFragment.getSelectedContactIds( ctx );
			favoriteContacts.clear();
			for ( Iterator iter = displayContacts.iterator(); iter.hasNext(); )
			{
				Contact contact = (Contact) iter.next();
				if ( selectedIds.contains( Long.valueOf( contact.getId() ) ) ) favoriteContacts.add( contact );
			}
		}
		if ( shouldLoadIm() ) startSubscriptionRefresher( ctx );
	}

	public static void removeListener( ContactSearchCallback listener )
	{
		listeners.remove( listener );
	}

	public static void addFavorite( Contact favorite )
	{
		// Duplicates are ignored. Sorting uses the natural ordering of Contact after every add.
		if ( !favoriteContacts.contains( favorite ) ) favoriteContacts.add( favorite );
		Collections.sort( favoriteContacts );
	}

	public static String getOwnerName()
	{
		// Returns the SIP user name set in loadContacts, or the owner display name when no SIP
		// user name was set.
		return userName;
	}

	public static String getOwnerDisplayName()
	{
		return ownerName;
	}

	/**
	 * Searches all IM rows of one aggregate contact. A null cursor fails on first use and the
	 * method returns null.
	 */
	private static String lookupImAddress( String contactId )
	{
		String imAddress = null;

		Cursor c = null;
		try
		{
			c = context.getContentResolver().query( Data.CONTENT_URI, null, "mimetype = ? AND contact_id = ? ", new String[]
			{
				Im.CONTENT_ITEM_TYPE,
				contactId
			}, null );

			int idIndex = c.getColumnIndex( Data.DATA1 );
			int typeIndex = c.getColumnIndex( Data.DATA2 );

			// an address in the IM domain is taken at once, otherwise the last usable address or the first one of type 0
			if ( c.moveToFirst() ) do
			{
				imAddress = null;
				String address = c.getString( idIndex );
				if ( address.contains( "@" + domain ) )
				{
					imAddress = address;
					break;
				}
				if ( address.contains( "@" ) && ( !address.contains( "@aim" ) && !address.contains( "@aol" ) && !address.contains( "@qq" ) && !address.contains( "@yahoo" ) && !address.contains( "@chat.facebook.com" ) ) )
				{
					imAddress = address;
					if ( c.getInt( typeIndex ) == 0 ) break;
				}
			}
			while ( c.moveToNext() );
		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}

		return imAddress;
	}

	/**
	 * Returns the first email of the contact whose address ends in "@" + domain, or null.
	 */
	private static String lookupEmailAddress( String contactId )
	{
		String emailAddress = null;

		Cursor c = null;
		try
		{

			c = context.getContentResolver().query( Data.CONTENT_URI, null, "mimetype = ? AND contact_id = ? AND data1 LIKE ? ", new String[]
			{
					Email.CONTENT_ITEM_TYPE, contactId, "%@" + domain
			}, null );

			if ( c.moveToFirst() ) emailAddress = c.getString( c.getColumnIndex( Data.DATA1 ) );

		}
		catch ( Exception exc )
		{
			AppUtils.logException( TAG, exc );
		}
		finally
		{
			if ( c != null ) c.close();
		}

		return emailAddress;
	}

	public static ArrayList getFavorites()
	{
		return favoriteContacts;
	}

	/**
	 * Returns null until a load has completed, so callers cannot tell an unloaded book from an
	 * empty one by size.
	 */
	public static ArrayList getContacts()
	{
		if ( loaded )
			return allContacts;
		else
			return null;
	}

	public static ArrayList getDisplayContacts()
	{
		if ( loaded )
			return displayContacts;
		else
			return null;
	}

	public static boolean isLoaded()
	{
		return loaded;
	}

	public static boolean isLoading()
	{
		return loading;
	}

	public static boolean isReady()
	{
		return ready;
	}

}
