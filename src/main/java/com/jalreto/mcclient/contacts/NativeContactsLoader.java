/*
 * Builds a sorted list of local contacts from the Android contacts provider, and on request fills
 * a ContactInfo card with one contact's numbers, SIP addresses, IM and e-mail addresses and
 * organization. The list pass runs in a fixed order: load visible aggregated contacts, then the
 * raw-to-aggregate id map, then per-raw-contact names, then collect the raw ids that own usable
 * data rows. Those raw ids are lifted to contact ids, and each qualifying contact is named from
 * its raw contact with the longest name. The list pass keeps its tables in instance fields and
 * drops most of them afterwards, so its steps depend on each other's fields and must run in that
 * order. The card pass runs its own queries per contact id and does not use those fields.
 */
package com.jalreto.mcclient.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.PresenceContactsListFragment;
import com.jalreto.mcclient.service.ContactInfo;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads native address book contacts, keeping those with at least one
 * non-fax phone number, an e-mail address or an IM address containing '@'.
 * 
 * Note that we distinguish between contacts and raw contacts.
 * A raw contact is the unaggregated information, meaning a single contact on the
 * contacts provider can be linked with several raw contacts, which
 * may not be consistent with each other. We therefore work on the raw contacts
 * and do the aggregation by ourselves.
 */
public final class NativeContactsLoader {

	private static final String LOG_TAG = "NativeContactsLoader";

	/**
	 * Process-wide single instance, created lazily by getInstance and cleared by reset.
	 */
	private static NativeContactsLoader instance;

	/**
	 * The context given on first creation; later getInstance calls ignore their argument until
	 * reset runs.
	 */
	private final Context context;
	/**
	 * Visible aggregated contacts in ascending _ID order, filled by loadvisible and set to null at
	 * the end of loadContacts.
	 */
	private List<ContactEntry> contacts;
	/**
	 * Aggregated contact id to the ids of its raw contacts, in ascending raw id order because the
	 * raw query is sorted by _ID.
	 */
	private Map<Long,ArrayList<Long>> rawIdsByContactId;
	/**
	 * Raw contact id to its name record; stays null when the name query fails or returns no rows,
	 * which pickBestRawContact allows for.
	 */
	private Map<Long,RawContact> rawContactNames;
	/**
	 * One {rawId, contactId} pair per raw contact row, scanned by mapRawToContactIds; unlike the
	 * other tables it is not cleared after loading.
	 */
	private long[][] rawContactPairs;
	
    private NativeContactsLoader(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized NativeContactsLoader getInstance(Context context) {
        if (instance == null) {
            instance = new NativeContactsLoader(context);
        }
        return instance;
    }
    
	/**
	 * The next getInstance call builds a fresh loader with the context it is given.
	 */
	public static synchronized void reset() {
		instance=null;
	}
    
	/**
	 * Returns Contact objects sorted by their natural order, or an empty list when the
	 * visible-contact or raw-contact step finds nothing or fails.
	 */
	private List loadContacts(){
		Logger.info(LOG_TAG, "loadContactTables() - start");

		List result = new ArrayList();

		if (loadVisibleContacts()){
			if (loadRawContactMap()){
				loadNames();
			
				Logger.info(LOG_TAG, "loadContactTables() - loaded main lists");
				
				// Each collector adds to the set it receives and returns the same set, so the
				// nesting yields the union of raw ids with a non-fax phone, any e-mail row, or an
				// IM address containing '@'.
				Set<Long> visibleRawContacts = collectImRawIds(collectEmailRawIds(collectPhoneRawIds(new HashSet<Long>())));

				Logger.info(LOG_TAG, "loadContactTables() - loaded visible contacts set");
				
				Logger.verbose(LOG_TAG, "loadContactTables - aggregate -start-");
				// Raw ids are turned into aggregated ids here, because several raw contacts can
				// belong to one contact and any one of them with usable data qualifies the whole
				// contact.
				Set<Long> visibleContacts = mapRawToContactIds(visibleRawContacts);
				{
					// Walking contacts rather than visibleContacts keeps only contacts in a
					// visible group; a contact id that has data but is not visible is skipped.
					for (ContactEntry entry:contacts){
						if (visibleContacts.contains(entry.id)){
							try{
								// Every id in visibleContacts comes from rawContactPairs, so
								// rawIdsByContactId has an entry for it; the try block keeps one
								// bad contact from ending the whole pass.
								RawContact best = pickBestRawContact(entry.id);
								if (best!=null){
									// The display name comes from the aggregated contact, while
									// the short name is the chosen raw contact's family name,
									// which may be null.
									result.add(new Contact(EntryType.LOCAL, new ContactInfo(entry.name,best.lastName),entry.id));
								}
							}catch (Exception e) {
								AppUtils.logException(LOG_TAG, "loadContactTables - Exception occoured: ", e);
							}

						}
					}
				}
				Logger.verbose(LOG_TAG, "loadContactTables - aggregate -finish-");

					Collections.sort(result);
			}
		}

		// Releases the large tables once the list is built; a later call reloads them from the
		// provider.
		contacts = null;
		rawIdsByContactId = null;
		rawContactNames = null;

		Logger.info(LOG_TAG, "loadContactTables() - end");

		return result;
	}

	/**
	 * Only contacts whose IN_VISIBLE_GROUP is above 0, sorted by _ID, with the id and display name
	 * columns.
	 */
	private Cursor queryVisibleContacts() {
		// query for contacts
		String[] columns = {
			Contacts._ID,
			Contacts.DISPLAY_NAME
		};
		return 	context.getContentResolver().query(
	        	Contacts.CONTENT_URI,
	        	columns,
	        	Contacts.IN_VISIBLE_GROUP + " > ? ",
	        	new String[]{"0"},						
	        	Contacts._ID);
	}

	/**
	 * All raw contacts, sorted by raw _ID, with no filter on visibility or deletion state.
	 */
	private Cursor queryRawContacts() {
		// query for the raw contacts
		String[] columns = {
			RawContacts._ID,
			RawContacts.CONTACT_ID
		};
		return 	context.getContentResolver().query(
	        	RawContacts.CONTENT_URI,
	        	columns,
	        	null,
	        	null,						
	        	RawContacts._ID);
	}

	/**
	 * Selects only structured-name data rows, one or more per raw contact, keyed by
	 * RAW_CONTACT_ID.
	 */
	private Cursor queryNameRows() {
		String[] contactInfoProjection = {
	    		StructuredName.RAW_CONTACT_ID,
	    		StructuredName.DISPLAY_NAME,
	    		StructuredName.FAMILY_NAME,
	    		StructuredName.GIVEN_NAME,
	    		StructuredName.MIDDLE_NAME,
	    };

		String whereClause = android.provider.ContactsContract.Data.MIMETYPE+ " = ? ";
		String[] whereArgs = new String[1];
    	
	    // Add the data type columns to the WHERE clause.
	    whereArgs[0] = StructuredName.CONTENT_ITEM_TYPE;  // only interested in structured names
	    whereClause=whereClause+"";
	
	    // Run the query
	    return context.getContentResolver().query(
	    		ContactsContract.Data.CONTENT_URI,
	            contactInfoProjection,
	            whereClause,
	            whereArgs,
	            null);
	}


	/**
	 * Phone data rows with raw contact id, type and number; the collectors below run their own
	 * equivalent queries.
	 */
	private Cursor queryPhoneRows() {
		// query for phones, using the raw contact id
		String[] phoneProjection = {
				Phone.RAW_CONTACT_ID,
				Phone.TYPE,
				Phone.NUMBER
		};

		String whereClause = android.provider.ContactsContract.Data.MIMETYPE+ " = ? ";
		String[] whereArgs = new String[1];
    	
	    whereArgs[0] = Phone.CONTENT_ITEM_TYPE;
	    whereClause=whereClause+"";
    	return context.getContentResolver().query(
    			android.provider.ContactsContract.Data.CONTENT_URI,
    			phoneProjection,
    			whereClause,
    			whereArgs,
                null);
	}

	/**
	 * E-mail data rows keyed by raw contact id.
	 */
	private Cursor queryEmailRows() {
		String[] emailProjection = {
				Email.RAW_CONTACT_ID,
				Email.DATA,
		};

		String whereClause = android.provider.ContactsContract.Data.MIMETYPE+ " = ? ";
		String[] whereArgs = new String[1];
    	
		whereArgs[0] = Email.CONTENT_ITEM_TYPE;
	    whereClause=whereClause+"";

		return context.getContentResolver().query(
				android.provider.ContactsContract.Data.CONTENT_URI,
				emailProjection,
				whereClause,
				whereArgs,
                null);
	}

	/**
	 * IM data rows keyed by raw contact id.
	 */
	private Cursor queryImRows() {
		String[] imProjection = {
				Im.RAW_CONTACT_ID,
				Im.DATA
		};

		String whereClause = android.provider.ContactsContract.Data.MIMETYPE+ " = ? ";
		String[] whereArgs = new String[1];
    	
		whereArgs[0] = Im.CONTENT_ITEM_TYPE;
	    whereClause=whereClause+"";

		return context.getContentResolver().query(
				android.provider.ContactsContract.Data.CONTENT_URI,
				imProjection,
				whereClause,
				whereArgs,
                null);
	}

	/**
	 * The cursor is always closed in finally, including when loadvisible throws; any exception
	 * makes the method return false.
	 */
	private boolean loadVisibleContacts() {
		boolean result=false;
		Cursor cur = null;
		try{
			cur = queryVisibleContacts();
			if (loadvisible(cur)){
				result=true;
			}
		}
		catch (Exception e){
			AppUtils.logException(LOG_TAG, e);
		}
		finally{
			if (cur!=null){
				cur.close();
			}
		}
		return result;
	}
	
	
	/**
	 * Returns false on a null or empty cursor or on any exception, which makes loadContacts skip
	 * every later step.
	 */
	private boolean loadRawContactMap() {
		boolean result=false;
		Cursor cur = null;
		try{
			cur = queryRawContacts();
			if (loadrawmap(cur)){
				result=true;
			}
		}
		catch (Exception e){
			AppUtils.logException(LOG_TAG, e);
		}
		finally{
			if (cur!=null){
				cur.close();
			}
		}
		return result;
	}

	
	/**
	 * Failure here is not fatal: rawContactNames stays null and every contact then gets an empty
	 * placeholder name.
	 */
	private void loadNames() {

		Cursor cur = null;
		try{
			cur=queryNameRows();
			loadnames(cur);
		}
		catch (Exception e){
			AppUtils.logException(LOG_TAG, e);
		}
		finally{
			if (cur!=null){
				cur.close();
			}
		}
		
	}

	/**
	 * Computes the same union of raw ids that loadContacts builds inline.
	 */
	private Set<Long> getVisibleRawContacts() {
		return collectImRawIds(collectEmailRawIds(collectPhoneRawIds(new HashSet<Long>())));
	}

	private boolean loadvisible(Cursor cur) {
		// got the cursor
		boolean result=false;
		if (cur != null) {
			int count = cur.getCount();
			// An empty result returns before contacts is assigned, so the field keeps whatever
			// value it had.
			if (count <= 0) {
				return result;
			}
			int _id = cur.getColumnIndex(Contacts._ID);
	        int name = cur.getColumnIndex(Contacts.DISPLAY_NAME);

	        contacts=new ArrayList<ContactEntry>(count);
	        if (cur.moveToFirst()) {
	        	do{
	        		contacts.add(new ContactEntry(this,cur.getLong(_id),cur.getString(name)));
	            } while (cur.moveToNext());
	        }
	        
			if (!contacts.isEmpty()){
				result=true;
			}
	    }
        return result;
	}

	/**
	 * Fills both rawContactPairs and rawIdsByContactId from the same rows, so the two always
	 * describe the same raw contacts.
	 */
	private boolean loadrawmap(Cursor cur) {
		// got the cursor
		boolean result=false;
		if (cur != null) {
			int count = cur.getCount();
			if (count <= 0) {
				return result;
			}
			rawIdsByContactId = new HashMap<Long,ArrayList<Long>>();
			// each row holds a raw contact id and its aggregated contact id
			rawContactPairs = new long[count][2];
			if (cur.moveToFirst()) {
				final int rawIdIdx = cur.getColumnIndex(RawContacts._ID);
				final int contactIdIdx = cur.getColumnIndex(RawContacts.CONTACT_ID);
				// The loop is bounded by count instead of by moveToNext's return value; each pass
				// reads the current row and then advances.
				for (int i=0;i<count;i++){
					long contactId = cur.getLong(contactIdIdx);
					rawContactPairs[i][0] = cur.getLong(rawIdIdx);
					rawContactPairs[i][1] = contactId;
					// Example: rows (raw 5, contact 2) then (raw 9, contact 2) give the entry 2 ->
					// [5, 9] and the pairs {5,2}, {9,2}.
					if (rawIdsByContactId.containsKey(contactId)){
						rawIdsByContactId.get(contactId).add(Long.valueOf(cur.getLong(rawIdIdx)));
					} else {
						ArrayList<Long> rawIds = new ArrayList<Long>();
						rawIds.add(Long.valueOf(cur.getLong(rawIdIdx)));
						rawIdsByContactId.put(contactId, rawIds);
					}
					cur.moveToNext();
				}
			}
			result = !rawIdsByContactId.isEmpty();
		}
		return result;
	}

	/**
	 * Builds one RawContact per raw contact id; if a raw contact has several name rows, the last
	 * row read replaces the earlier ones.
	 */
	private void loadnames(Cursor cur) {
		// got the cursor
		if (cur != null) {
			int count = cur.getCount();
			if (count <= 0) {
				return;
			}
			final int contactIDIdx = cur.getColumnIndex(StructuredName.RAW_CONTACT_ID);
			final int displayNameIdx = cur.getColumnIndex(StructuredName.DISPLAY_NAME);
			final int givenNameIdx = cur.getColumnIndex(StructuredName.GIVEN_NAME);
			final int middleNameIdx = cur.getColumnIndex(StructuredName.MIDDLE_NAME);
			final int familyNameIdx = cur.getColumnIndex(StructuredName.FAMILY_NAME);

	        rawContactNames = new HashMap<Long,RawContact>(count);
	        if (cur.moveToFirst()) {
	        	do{
		            final String displayName = cur.getString(displayNameIdx);
		            String name = displayName;
		            // With no display name, the name is composed from the parts, each given or
		            // middle part followed by a space. Example: given "Ann", middle "B", family
		            // "Lee" gives "Ann B Lee"; given "Ann" with no family name gives "Ann ".
		            if (AppUtils.isEmpty(displayName)){
		            	name="";
			            if (cur.getString(givenNameIdx)!=null) {
				            name+=cur.getString(givenNameIdx)+" ";
			            }
			            if (cur.getString(middleNameIdx)!=null) {
				            name+=cur.getString(middleNameIdx)+" ";
			            }
			            if (cur.getString(familyNameIdx)!=null) {
				            name+=cur.getString(familyNameIdx);
			            }
		            }
		            
		            // lastName is the raw family-name column, so it can be null even when a
		            // composed name exists.
		            rawContactNames.put(cur.getLong(contactIDIdx),new RawContact(this,name,cur.getString(familyNameIdx)));
	            } while (cur.moveToNext());
	        }
	        
	    }
	}
	
	/**
	 * Loads the phone numbers of a contact into the contact info.
	 */
	private void loadPhoneNumbers(ContactInfo result, long contactId) {
		Cursor phones = null;
		try {
			// Filters on the aggregated CONTACT_ID, so numbers from all raw contacts of the
			// contact are returned; the id is a long, so the concatenated selection holds only its
			// digits and sign.
			phones = context.getContentResolver().query(
				Phone.CONTENT_URI,
				new String[] {Phone.TYPE, Phone.NUMBER, Phone.LABEL},
				Phone.CONTACT_ID + " = " + contactId,
				null, 
				null);
			if (phones != null) {
				final int typeIdx = phones.getColumnIndex(Phone.TYPE);
				final int numberIdx = phones.getColumnIndex(Phone.NUMBER);
				final int labelIdx = phones.getColumnIndex(Phone.LABEL);
		        if (phones.moveToFirst()) {
		        	do{
		           	int type = phones.getInt(typeIdx);
		           	String number = phones.getString(numberIdx);
	        		switch (type) {
					// A custom label is stored together with the number. Example: label "Boat" and
					// number "123" give "Boat ##123".
					case Phone.TYPE_CUSTOM:
						String label =  phones.getString(labelIdx);
						Logger.debug(LOG_TAG, "custom label name: " + label);
						result.addCustomNumber(label+" ##"+number);
						break;
					case Phone.TYPE_HOME:
		        		result.addHomeNumber(number);
	        			break;
	        		case Phone.TYPE_MOBILE:
	        			result.addMobileNumber(number);
	        			break;
	        		case Phone.TYPE_WORK:
	        			result.addWorkNumber(number);
	        			break;
	        		case Phone.TYPE_FAX_WORK:
	        		case Phone.TYPE_FAX_HOME:
	        		case Phone.TYPE_OTHER_FAX:
	        			result.addFaxNumber(number);
	        			break;
	        		case Phone.TYPE_PAGER:
	        		case Phone.TYPE_WORK_PAGER:
	        			result.addPagerNumber(number);
	        			break;
	        		case Phone.TYPE_CALLBACK:
	        			result.addCallbackNumber(number);
	        			break;
	        		case Phone.TYPE_MAIN:
	        			result.addMainNumber(number);
	        			break;
	        		// Types not listed above, such as TYPE_OTHER, land in the other-number list.
	        		default:
		           		result.addOtherNumber(number); 
	        		}
	            } while (phones.moveToNext());
	          }
	        }
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, "getPhoneNumbers - exception", e);
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
	    
	}
	
	/**
	 * Adds SIP addresses to the same home, work and other lists as phone numbers; on API levels
	 * below Gingerbread nothing is queried.
	 */
	@SuppressLint("InlinedApi")
	private void loadSipNumbers(final ContactInfo result, long contactId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	Cursor phones = null;
    		try {
    			String sipWhereClause = android.provider.ContactsContract.Data.MIMETYPE+ " = ? " + 
    					" AND "+
    					Phone.CONTACT_ID+ " = " + contactId;
    			String[] sipWhereArgs = new String[1];
    			
    			sipWhereArgs[0] = SipAddress.CONTENT_ITEM_TYPE;
    			phones = context.getContentResolver().query(
    					android.provider.ContactsContract.Data.CONTENT_URI,
    					new String[] {SipAddress.TYPE, SipAddress.SIP_ADDRESS},
    					sipWhereClause,
    					sipWhereArgs,
    					null);
    			if (phones != null) {
    				final int typeIdx = phones.getColumnIndex(SipAddress.TYPE);
    				final int numberIdx = phones.getColumnIndex(SipAddress.SIP_ADDRESS);
    		        if (phones.moveToFirst()) {
    		        	do{
    		           	int type = phones.getInt(typeIdx);
    		           	String sipNumber = phones.getString(numberIdx);
    	        		// Any SIP type besides home and work, including TYPE_CUSTOM, is stored as
    	        		// an other number.
    	        		switch (type) {
    	        		case SipAddress.TYPE_HOME:
    	        			result.addHomeNumber(sipNumber);  // home number
    	        			break;
    	        		case SipAddress.TYPE_OTHER:
    	           		    result.addOtherNumber(sipNumber);  // other number
    	        			break;
    	        		case SipAddress.TYPE_WORK:
    	        			result.addWorkNumber(sipNumber);  // work number
    	        			break;
						default:
						    result.addOtherNumber(sipNumber);  // other number by default
    	        		}
    	            } while (phones.moveToNext());
    	          }
    	        }
    		} catch (Exception e) {
    			AppUtils.logException(LOG_TAG, "getSipNumbers - exception", e);
    		} finally {
    			if (phones != null) {
    				phones.close();
    			}
    		}
        }
	}

	/**
	 * Fills the IM address list, either from a synthesized presence id or from IM and e-mail rows.
	 * loadAllMails decides whether all e-mail addresses are taken or only those in the IM host's
	 * domain.
	 */
	@SuppressLint("InlinedApi")
	private void loadEmails(final ContactInfo result, long contactId, boolean loadAllMails) {
		Cursor phones = null;
		// In presence-list mode no provider query runs at all; one IM address is built for a
		// selected contact only.
		if (AppUtils.isPresenceListEnabled()) {
			if (PresenceContactsListFragment.isContactSelected(context, contactId) == true) {
				// Needs the work numbers loaded by loadPhoneNumbers first; the first work number
				// and the IM host form the address, e.g. work number 1234 and host h give 1234@h.
				if (!result.getWorkNumbers().isEmpty()){
					result.addImAddress(result.getWorkNumbers().get(0) + "@" + ClientSettings.getImHost());					
				}
			}
		} else {
			try {
				String sipWhereClause = android.provider.ContactsContract.Data.MIMETYPE
						+ " = ? "
						+ " AND " + Phone.CONTACT_ID + " = " + contactId;
				// IM rows of the contact are kept only when their data contains '@'.
				String[] sipWhereArgs = new String[] { Im.CONTENT_ITEM_TYPE };
				phones = context.getContentResolver().query(
						android.provider.ContactsContract.Data.CONTENT_URI,
						new String[] { Im.DATA }, sipWhereClause, sipWhereArgs,
						null);
				if (phones != null) {
					final int numberIdx = phones.getColumnIndex(Im.DATA);
					if (phones.moveToFirst()) {
						do {
							if (phones.getString(numberIdx).contains("@")) {
								result.addImAddress(phones.getString(numberIdx));
							}
						} while (phones.moveToNext());
					}
					// Closing and clearing the cursor here lets the variable be reused for the
					// e-mail query while finally still closes only the cursor that is open at that
					// point.
					phones.close();
					phones = null;
				}

				// E-mail addresses are read only on Honeycomb and later; older devices get IM rows
				// alone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					phones = context.getContentResolver()
							.query(Email.CONTENT_URI,
									new String[] { Email.DATA },
									Phone.CONTACT_ID + " = " + contactId, null,
									null);
					// With loadAllMails, every address containing '@' is added; otherwise only
					// addresses ending in "@" plus the IM host are added.
					if (loadAllMails) {
						if (phones != null) {
							final int emailIdx = phones.getColumnIndex(Email.DATA);
							if (phones.moveToFirst()) {
								do {
									String email = phones.getString(emailIdx);
									if (email != null && email.contains("@")) {
										result.addImAddress(email);
									}
								} while (phones.moveToNext());
							}
						}
					} else {
						// only take addresses of the IM host's domain
						String conferenceNode = ClientSettings.getImHost();
						String conferenceFactory = null;
						// With no IM host configured, no e-mail address is added in the filtered
						// case.
						if (AppUtils.isNotEmpty(conferenceNode)) {
							conferenceFactory = "@" + conferenceNode;
							if (phones != null) {
								final int emailIdx = phones.getColumnIndex(Email.DATA);
								if (phones.moveToFirst()) {
									do {
										String email = phones.getString(emailIdx);
										if (email != null && email.endsWith(conferenceFactory)) {
											result.addImAddress(email);
										}
									} while (phones.moveToNext());
								}
							}
						}
					}
				}
			} catch (Exception e) {
				AppUtils.logException(LOG_TAG, "getEmailAndPresence - exception", e);
			} finally {
				if (phones != null) {
					phones.close();
				}
			}
		}
	}

	/**
	 * Reads company and title rows of the contact and keeps the first row that has both values,
	 * falling back to partial rows otherwise.
	 */
	private void loadOrganization(final ContactInfo result, long contactId) {
        Cursor phones = null;
		try {
			String sipWhereClause = android.provider.ContactsContract.Data.MIMETYPE+ " = ? " + 
					" AND "+
					Phone.CONTACT_ID+ " = " + contactId;
			String[] sipWhereArgs = new String[1];
			
			sipWhereArgs[0] = Organization.CONTENT_ITEM_TYPE;
			phones = context.getContentResolver().query(
					android.provider.ContactsContract.Data.CONTENT_URI,
					new String[] {Organization.COMPANY, Organization.TITLE },
					sipWhereClause,
					sipWhereArgs,
					null);
			if (phones != null) {
				final int typeIdx = phones.getColumnIndex(Organization.COMPANY);
				final int numberIdx = phones.getColumnIndex(Organization.TITLE);
		        if (phones.moveToFirst()) {
		        	do{
		           	String company = phones.getString(typeIdx);
		           	String title = phones.getString(numberIdx);
				// Example: rows (A, null) then (null, Dev) end with company A and department Dev;
				// rows (A, Dev) then (B, Ops) stop at A and Dev.
				if (AppUtils.isNotEmpty(company)) {
					result.setCompany(company);
					if (AppUtils.isNotEmpty(title)){
						result.setDepartment(title);
						// Leaving the loop here keeps the first complete company and title pair
						// from being overwritten by later rows.
						break;
					}
	          	  		// A company without a title clears any department taken from an earlier
	          	  		// row, so the department shown never belongs to a different company.
	          	  		result.setDepartment(null);
				} else if (AppUtils.isNotEmpty(title)) {
					result.setDepartment(title);
				}
	            } while (phones.moveToNext());
	          }
	        }
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, "getOrganization - exception", e);
		} finally {
			if (phones != null) {
				phones.close();
			}
		}

	}

	
    /**
     * Returns null for a null contact; otherwise each call runs a new set of provider queries.
     * selected is passed on as loadAllMails.
     */
    public final ContactInfo buildContactInfo(final Contact contact,boolean selected) {
        ContactInfo result = null;
        if (contact != null) {
            // a fresh card each time, so a contact opened again gets no doubled rows
            result = new ContactInfo(contact.getName(), contact.getShortName());
            // a local contact's user id is its contact id (PresenceContactsListFragment.isChatAvailable)
            result.setUserId(String.valueOf(contact.getId()));

            // Phone numbers must be loaded before loadEmails, which reads the work numbers in
            // presence-list mode; SIP work numbers are added later and so are not used there.
            loadPhoneNumbers(result,contact.getId());

            // IM and e-mail addresses are looked up only when IM is enabled for this context.
            if (ClientSettings.isImEnabledIn(context) == true) {
	            loadEmails(result, contact.getId(), selected);
            }

            loadSipNumbers(result,contact.getId());
            loadOrganization(result, contact.getId());
            contact.getId();
        }
        return result;
    }
    
	/**
	 * An aggregated contact's id and display name as read by loadvisible.
	 */
	static class ContactEntry {
		final long id;
		final String name;
		
		public ContactEntry(NativeContactsLoader loader, long id, String name) {
			this.id=id;
			this.name=name;
		}
		
	}
	
	/**
	 * Name record of one raw contact: the display or composed name, and the family name used as
	 * the short name.
	 */
	static class RawContact {
		final String name;
		final String lastName;
		
		public RawContact(NativeContactsLoader loader, String name,String lastName) {
			this.name=name;
			this.lastName=lastName;
		}
		
	}
	
	/**
	 * Picks the raw contact of a contact with the longest name.
	 */
	private RawContact pickBestRawContact(long contactId) {
		// Iterates the raw ids of the contact in ascending id order; raw contacts without a name
		// row count as an empty name with no family name.
		RawContact pickedContact=null;
		for (Long id:rawIdsByContactId.get(contactId)){
			RawContact contact= rawContactNames!=null ? rawContactNames.get(id) : null;
			if (contact==null){
				contact=new RawContact(this,"",null);
			}
			// The earlier pick is kept on equal length, so the first raw contact with the longest
			// name wins. Example: names "Ann" (3), "Ann Lee" (7), "Bob Fox" (7) pick "Ann Lee".
			if (pickedContact!=null && pickedContact.name.length()>=contact.name.length()){
				contact=pickedContact;
			}
			pickedContact=contact;
		}
		return pickedContact;
	}
	
	/**
	 * Scans every raw contact pair once and collects the contact ids of the pairs whose raw id is
	 * in the set; a contact id appears once however many of its raw contacts match.
	 */
	private Set<Long> mapRawToContactIds(Set<Long> rawIds) {
		Set<Long> result = new HashSet<Long>();
		// Example: pairs {5,2}, {9,2}, {11,4} with raw ids {9} give {2}.
		for (int i=0;i<rawContactPairs.length;i++){
			if (rawIds.contains(rawContactPairs[i][0])){
				result.add(rawContactPairs[i][1]);
			}
		}
		
		return result;
	}

	/**
	 * Adds the raw ids of phone rows to the given set and returns it; on an exception the rows
	 * read so far stay in the set.
	 */
	private Set<Long> collectPhoneRawIds(Set<Long> rawIds){
		Cursor phoneRows = null;
		
		final String hasPhoneSelection = Phone.MIMETYPE + " = ? ";
		final String[] hasPhoneSelectionArgs = new String[]{Phone.CONTENT_ITEM_TYPE};
		
		final String[] collectPhoneProjection = {
				Phone.RAW_CONTACT_ID,
				Phone.TYPE,
				Phone.NUMBER
		};
		
		// Query phone data rows
		try{
			phoneRows = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					collectPhoneProjection,
					hasPhoneSelection,
					hasPhoneSelectionArgs,						
					null);
			if (phoneRows!=null){
				int rawContactId = phoneRows.getColumnIndex(Phone.RAW_CONTACT_ID);
				int type=phoneRows.getColumnIndex(Phone.TYPE);
				
				if (phoneRows.moveToFirst()) {
					do{
						// fax numbers don't count
						switch (phoneRows.getInt(type)){
						// Fax types are skipped, so a raw contact whose only numbers are faxes
						// does not qualify through this collector.
						case Phone.TYPE_FAX_WORK:
						case Phone.TYPE_FAX_HOME:
						case Phone.TYPE_OTHER_FAX:
							break;
						default:
							rawIds.add(phoneRows.getLong(rawContactId));
						}
					}while (phoneRows.moveToNext());
				}
			}
		}
		catch (Exception e){
			AppUtils.logException(LOG_TAG, e);
		}
		finally{
			if (phoneRows!=null){
				phoneRows.close();
			}
		}

		return rawIds;
	}	

	/**
	 * Unlike the IM collector, any e-mail row counts, whatever its value.
	 */
	private Set<Long> collectEmailRawIds(Set<Long> rawIds){
		Cursor emailRows = null;
		
		final String hasEmailSelection = Email.MIMETYPE + " = ? ";
		final String[] hasEmailSelectionArgs = new String[]{Email.CONTENT_ITEM_TYPE};
		
		final String[] collectEmailProjection = {
				Email.RAW_CONTACT_ID,
				Email.DATA
		};
		
		// Query email data rows
		try{
			emailRows = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					collectEmailProjection,
					hasEmailSelection,
					hasEmailSelectionArgs,						
					null);
			if (emailRows!=null){
				int rawContactId = emailRows.getColumnIndex(Email.RAW_CONTACT_ID);
				
				if (emailRows.moveToFirst()) {
					do{
						rawIds.add(emailRows.getLong(rawContactId));
					}while (emailRows.moveToNext());
				}
			}
			else{
				Logger.debug(LOG_TAG, "failed to create contacts email cursor");
			}
		}
		catch (Exception e){
			AppUtils.logException(LOG_TAG, e);
		}
		finally{
			if (emailRows!=null){
				emailRows.close();
			}
		}

		return rawIds;
	}	
	
	
	/**
	 * Adds a raw id only for IM rows with non-null data containing '@'; rows that fail the test
	 * are ignored.
	 */
	private Set<Long> collectImRawIds(Set<Long> rawIds){
		Cursor emailRows = null;

		final String hasEmailSelection = Im.MIMETYPE + " = ? ";
		final String[] hasEmailSelectionArgs = new String[]{Im.CONTENT_ITEM_TYPE};
		
		final String[] collectEmailProjection = {
				Im.RAW_CONTACT_ID,
				Im.DATA
		};
		
		// Query IM data rows
		try{
			emailRows = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					collectEmailProjection,
					hasEmailSelection,
					hasEmailSelectionArgs,						
					null);
			if (emailRows!=null){
	        	final int rawContactIdIdx = emailRows.getColumnIndex(Im.RAW_CONTACT_ID);
	            final int dataIdx = emailRows.getColumnIndex(Im.DATA);
	            
	            if (emailRows.moveToFirst()) {
	            	do{
	            		String id=emailRows.getString(dataIdx);
	            		if (id!=null){
	            			if (id.contains("@")){
	            				rawIds.add(emailRows.getLong(rawContactIdIdx));
	            			}
	            		}
	            	}while (emailRows.moveToNext());
	            }
			}
			else{
				Logger.debug(LOG_TAG, "failed to create contacts im cursor");
			}
		}
		catch (Exception e){
			AppUtils.logException(LOG_TAG, e);
		}
		finally{
			if (emailRows!=null){
				emailRows.close();
			}
		}

		return rawIds;
	}	

}
