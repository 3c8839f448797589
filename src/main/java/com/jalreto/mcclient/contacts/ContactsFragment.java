/*
 * Shows a searchable contact list that mixes local phonebook entries, presence favorites and
 * corporate directory results in one SeparatedContactsAdapter. The filter mode is chosen from a
 * dialog and its flags are kept in the settings. Typed text filters the adapter through its
 * Filter. When the directory is enabled and at least two characters are typed, the text also
 * starts a background corporate search whose results reach CorporateResultHandler through the
 * shared corporateContacts list. Callbacks from search threads and presence events are posted to
 * uiHandler before they touch views. Views, adapter and filter are set up in onCreateView and must
 * exist before the other methods run.
 */
package com.jalreto.mcclient.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.TabsAdapter;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.events.PresenceListener;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.service.ContactInfo;
import com.jalreto.mcclient.service.ContactSource;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The fragment registers itself as a listener with ContactsHandler and PresenceManager in onCreate
 * and removes itself in onDestroy.
 */
public class ContactsFragment extends SherlockFragment implements
		TextWatcher, View.OnClickListener, View.OnKeyListener, PresenceListener,
		ContactSearchCallback {
	private static final String TAG = "ContactsFragment";
	public static final String CONTACT_PICKER_KEY = "contactPicker";
	public static final String CONTACT_RESULT_KEY = "contactResult";
	public static final String LOCAL_CONTACT_KEY = "localContact";
	public static final String CORPORATE_CONTACT_KEY = "corporateContact";
	private static final String SEARCH_LOCAL_KEY = "searchLocal";
	private static final String SEARCH_CORP_KEY = "searchCorp";
	private static final String SEARCH_PRESENCE_KEY = "searchPresence";
	
	/**
	 * Delay after which message 4 (the timeout) reaches corpResultHandler, unless stopCorpSearch
	 * removes it first; 15000 ms is 15 seconds.
	 */
	private static final int SEARCH_TIMEOUT_MS = 15000;
	
	/**
	 * Static, so every instance and CorporateResultHandler read the same list. It is replaced by
	 * an empty list in each onCreateView and cleared when the search text becomes empty or a
	 * directory search returns nothing.
	 */
	static ArrayList corporateContacts;
	static Context	appContext;
	/**
	 * Set by startCorpSearch and reset whenever typed text launches a new background task;
	 * applyFilterOption(3) starts a search only while it is false.
	 */
	static boolean corpSearchStarted = false;
	/**
	 * True from startCorpSearch until CorporateResultHandler handles its next message; the timeout
	 * toast appears only if it was still true then.
	 */
	static boolean corpSearchPending = false;
	/**
	 * Tells refreshContacts to sort the merged list; it is set from the argument and reset after
	 * sorting.
	 */
	private static boolean showFooter = false;
	
	/**
	 * Static lock that guards textSearchThread, so the interrupt-and-replace steps in
	 * afterTextChanged and startCorpSearch cannot interleave.
	 */
	private static final Object searchLock = new Object();
	
	// the thread containing the filtered text search task
	private Thread textSearchThread;
	
	Vector			pendingContacts;
	
	ContactSource contactSource;

	private int itemLayoutId;
	SeparatedContactsAdapter contactAdapter;
	
	private View rootView;
	ListView contactList;
	EditText searchInput;
	private ImageView filterIcon;
	private View pickerButton;
	private View progressOverlay;
	private PopupWindow filterPopup;

	ProgressBar searchProgress;
	
	String searchText;
	
	/**
	 * Page offset of the running corporate search: nextCorpOffset, which the "show more" row sets
	 * and every new search resets to 0.
	 */
	int corpOffset;
	int nextCorpOffset;
	
	Filter contactFilter;
	
	// Thread used for http search
	Thread corpSearchThread;

	/**
	 * One-shot flag: when it is true, the next onPause keeps the search text and only resets the
	 * flag.
	 */
	boolean skipPauseClear = false;
	/**
	 * Read from the CONTACT_PICKER_KEY argument; here it only selects the light-theme background.
	 */
	boolean isPicker = false;
	
	/**
	 * The three flags below form the current filter mode; updateFilterIcon, applyFilterOption and
	 * onResume read them, and saveSearchPrefs stores them.
	 */
	boolean searchLocalEnabled = true;
	boolean searchCorpEnabled = false;
	boolean searchPresenceEnabled = false;

	// shall all filters be shown
	private boolean allTabsEnabled = true;
	/**
	 * True only when IM is enabled with a valid host; it adds the presence option to the filter
	 * dialog.
	 */
	private boolean presenceTabEnabled = false;

    private final boolean debugFlag = false;

	/**
	 * A Handler built without a looper argument binds to the thread that constructs the fragment,
	 * and search callbacks post here so their view work runs on that thread.
	 */
	final Handler uiHandler = new Handler();
	
	AdapterView.OnItemClickListener itemClickListener  = new ItemClickHandler(this);
	
	final Runnable corpSearchRunnable = new CorpSearchRunnable(this);

	/*
	 * Receives the results of the corporate phonebook search
	 */
	final Handler corpResultHandler = new CorporateResultHandler(this);
	
	public ContactsFragment() {
	}

	/**
	 * Option codes 0 to 3 are the same codes that onClick hands to FilterSelectListener. Each case
	 * sets the flags, updates the icon, clears the adapter, refills it from that mode's sources
	 * and reapplies the typed text. Any other code changes nothing.
	 */
	final void applyFilterOption(int option) {
		switch (option) {
			case 0: // phonebook+directory
				searchLocalEnabled = true;
				searchCorpEnabled = true;
				searchPresenceEnabled = false;
				updateFilterIcon();
				contactAdapter.clear();
				// Corporate results go in first; local contacts follow, either right away or
				// through refreshContacts(true) once they are loaded, which then sorts the mixed
				// list.
				contactAdapter.addItems(corporateContacts);
				if (!ContactsHandler.isLoaded()) {
					// contacts are not loaded yet, load them and sort afterwards
					refreshContacts(true);
				} else {
					// contacts are loaded, add them
					contactAdapter.addItems(ContactsHandler.getContacts());
					// Sorting is needed here because two sources are merged; the phonebook-only
					// case adds one source and skips it.
					contactAdapter.sortItems();
					contactAdapter.notifyDataSetChanged();
					// Refiltering applies the typed query to the newly filled adapter; otherwise
					// the list would show every entry while the field still holds text.
					if (searchInput.length() > 0)
						contactFilter.filter(searchInput.getText().toString());
				}
				break;
			case 1: // phonebook
				searchLocalEnabled = true;
				searchCorpEnabled = false;
				searchPresenceEnabled = false;
				updateFilterIcon();
				contactAdapter.clear();
				if (ContactsHandler.isLoaded()) {
					// contacts are loaded, add them
					contactAdapter.addItems(ContactsHandler.getContacts());
					contactAdapter.notifyDataSetChanged();
					if (searchInput.length() > 0)
						contactFilter.filter(searchInput.getText().toString());
				} else {
					// load contacts first
					refreshContacts(false);
				}
				break;
			case 2: // presence
				searchLocalEnabled = true;
				searchCorpEnabled = false;
				searchPresenceEnabled = true;
				updateFilterIcon();
				contactAdapter.clear();
				if (ContactsHandler.isLoaded()) {
					// contacts are loaded, add the favorites
					contactAdapter.addItems(ContactsHandler.getFavorites());
					contactAdapter.sortItems();
					contactAdapter.notifyDataSetChanged();
					if (searchInput.length() > 0)
						contactFilter.filter(searchInput.getText().toString());
				} else {
					// load contacts first
					refreshContacts(false);
				}
				break;
			case 3: // directory
				searchLocalEnabled = false;
				searchCorpEnabled = true;
				searchPresenceEnabled = false;
				updateFilterIcon();
				contactAdapter.clear();
				contactAdapter.addItems(corporateContacts);
				contactAdapter.notifyDataSetChanged();
				if (searchInput.length() > 0)
					contactFilter.filter(searchInput.getText().toString());
				// Example: switching to directory with "ab" typed and no search started calls
				// startCorpSearch; with only "a" typed, the existing corporate results are just
				// shown.
				if (!corpSearchStarted && searchInput.length() >= 2) {
					// refresh corporate contacts if there was search criteria recognized
					startCorpSearch();
				}
				break;
			default:
				break;
		}
	}

	// add the loaded contacts, or show the progress overlay while they are still loading
	private void refreshContacts(boolean showAll) {

		// showFooter carries the argument to the sort step below; with showAll false the list is
		// not sorted.
		showFooter = showAll;
		// If contacts are neither loaded nor loading, nothing is added and the controls stay as
		// they are.
		if (ContactsHandler.isLoaded()) {
			// add local contacts
			contactAdapter.addItems(ContactsHandler.getContacts());
			if (showFooter) {
				// sort the combined list
				contactAdapter.sortItems();
				showFooter = false;     // prepare for next run
			}
			contactAdapter.notifyDataSetChanged();
			if (searchInput.length() > 0)
				contactFilter.filter(searchInput.getText().toString());
		} else if (ContactsHandler.isLoading()) {
			// contacts are still loading, so show the progress overlay and disable the controls
			progressOverlay.setVisibility(View.VISIBLE);
			searchInput.setEnabled(false);
			filterIcon.setEnabled(false);
			pickerButton.setEnabled(false);
		}
	}
	
    private int dpToPx(int dp)
    {
        // Scales dp by the screen density; for example, 10 dp at density 2.0 gives 20 px.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
	
	/**
	 * Builds the same labels and option codes as the filter-icon branch of onClick, and returns
	 * without a dialog when neither the corporate phonebook nor presence is available.
	 */
	private void showFilterDialog() {
		TabsAdapter.hideKeyboard();

		final int[] searchOptions;
		final String[] searchLabels;
		if (allTabsEnabled) {
			if (presenceTabEnabled) {
				// all filters available
				searchLabels = new String[]{getString(R.string.all_contacts),
						getString(R.string.tab_contacts),
						getString(R.string.tab_presence),
						getString(R.string.menu_corporator_phonebook)};
				searchOptions = new int[]{0,1,2,3};
			} else {
				searchLabels = new String[]{getString(R.string.all_contacts),
						getString(R.string.tab_contacts),
						getString(R.string.menu_corporator_phonebook)};
				searchOptions = new int[]{0,1,3};
			}
		} else if (presenceTabEnabled) {
			searchLabels = new String[]{getString(R.string.tab_contacts),
					getString(R.string.tab_presence)};
			searchOptions = new int[]{1,2};
		} else {
			// nothing to filter
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_filter);
		builder.setAdapter(new FilterTypeAdapter(this, getActivity(), searchLabels, searchOptions),
				new FilterSelectListener(this, searchOptions));
		final AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(getActivity());
		dialog.show();
	}
	
	/**
	 * Invoked when a search should be started at the corporate phonebook
	 */
	final void startCorpSearch() {
		// Does nothing when directory search is off.
		if (searchCorpEnabled) {
			synchronized (searchLock) {
				// Interrupts a pending typed-text task so it cannot start a second search on top
				// of this one.
				if (textSearchThread != null) {
					textSearchThread.interrupt();
					textSearchThread = null;
				}
			}
			
			// does http work?
			if (!AppUtils.isFeatureEnabled("corporate contact lookup") || !AppUtils.isHttpsEnabled()) {
				Logger.debug(TAG, "can't start corporate contact search. https not possible");
				AppUtils.showToast(getString(R.string.menu_noData_noFeature));
				return;
			}
			
			// init search parameters
			Logger.debug(TAG, "corporate contact search startet");
			// Takes the offset requested by the "show more" row and resets it, so the next search
			// starts at 0 unless that row is used again.
			this.corpOffset  = nextCorpOffset;
			nextCorpOffset = 0;
			corpSearchStarted = true;
			corpSearchPending = true;
			searchText        = this.searchInput.getText().toString();
			
			// Searches need at least two characters; shorter text sets the flags above but starts
			// no thread and no timeout.
			if (searchText.length() >= 2) {
				
				uiHandler.post(new SearchStartTask(this));

				// An existing thread is reused; stopCorpSearch nulls it, so the next search
				// creates a new one.
				if (corpSearchThread == null) {
					corpSearchThread = new Thread(corpSearchRunnable, "CorpContactsSearch");
					Logger.debug(TAG, "mSearchThread start!!!!");
					corpSearchThread.start();
				}
				
				// message 4 signals the search timeout
				this.corpResultHandler.sendEmptyMessageDelayed(4, SEARCH_TIMEOUT_MS);
			}
		}

	}

	/**
	 * Stops the corporate search and hides the progress bar
	 */
	void stopCorpSearch() {
		
		// clean up pending timeout message
		corpResultHandler.removeMessages(4);
		
		// clear async search thread
		if (corpSearchThread != null) {
			// Interrupting and nulling the thread lets the next startCorpSearch create a fresh
			// one.
			corpSearchThread.interrupt();
			corpSearchThread = null;
		}
		
		// CorporateResultHandler calls this for every message, so the progress bar is hidden
		// however the search ends.
		searchProgress.setVisibility(View.GONE);
	}

	final void addShowMoreFooter() {

		// The row is typed EntryType.FOOTER, so removeItemsOfType(EntryType.CORPORATE) leaves it
		// in place.
		contactAdapter.addItem("show more ...", EntryType.FOOTER);
		contactAdapter.notifyDataSetChanged();
		Logger.debug(TAG, "footer added (or not)");
	}

    final void updateFilterIcon() {
        // Presence is tested first because presence mode also has searchLocalEnabled set;
        // local-only mode falls through to the last branch.
        if(searchPresenceEnabled) {
            filterIcon.setImageResource(R.drawable.ic_contacts_presence);
            Logger.debug(TAG, "updateSearchFilter() filter presence");
        } else if (searchLocalEnabled && searchCorpEnabled) {
            filterIcon.setImageResource(R.drawable.ic_contacts_all);
            Logger.debug(TAG, "updateSearchFilter() filter all");
        } else if (!searchLocalEnabled && searchCorpEnabled) {
        	filterIcon.setImageResource(R.drawable.ic_contacts_directory);
        	Logger.debug(TAG, "updateSearchFilter() filter corporate contacts");
        } else {
        	filterIcon.setImageResource(R.drawable.ic_contacts_native);
        	Logger.debug(TAG, "updateSearchFilter() filter native contacts");
        }
    }

	/**
	 * Writes the three flags under "ContactsSettings"; onCreateView reads them back with the same
	 * keys.
	 */
	final void saveSearchPrefs() {
		AppUtils.trace();
    	SettingsStore.putBoolean(appContext, "ContactsSettings", SEARCH_LOCAL_KEY, this.searchLocalEnabled);
    	SettingsStore.putBoolean(appContext, "ContactsSettings", SEARCH_CORP_KEY, this.searchCorpEnabled);
    	SettingsStore.putBoolean(appContext, "ContactsSettings", SEARCH_PRESENCE_KEY, this.searchPresenceEnabled);
	}
	
	/**
	 * Reads the same settings as onCreateView. If both local and corporate flags read false, local
	 * is forced on so the list always has a source. Without the corporate phonebook,
	 * searchPresenceEnabled is left unchanged.
	 */
	private void loadSearchPrefs() {
		AppUtils.trace();
		
		// Read the search order preference only if this option is enabled in the preferences
		if (ClientSettings.isCorporatePhonebookEnabled()) {
			allTabsEnabled = true;
	        this.searchLocalEnabled = SettingsStore.getBooleanValue(appContext, "ContactsSettings", SEARCH_LOCAL_KEY);
	        this.searchCorpEnabled = SettingsStore.getBooleanValue(appContext, "ContactsSettings", SEARCH_CORP_KEY);
	        this.searchPresenceEnabled = SettingsStore.getBooleanValue(appContext, "ContactsSettings", SEARCH_PRESENCE_KEY);
	        // but be sure that at least one filter is set at this point
	        if (!this.searchLocalEnabled && !this.searchCorpEnabled) {
	        	this.searchLocalEnabled = true;
	        }
		} else {
			allTabsEnabled = false;
		    this.searchLocalEnabled = true;
		    this.searchCorpEnabled = false;
		}
		
		if (ClientSettings.isImEnabled() && AppUtils.isValidHost(ClientSettings.getImHost())) {
			presenceTabEnabled = true;
		} else {
			presenceTabEnabled = false;
		}

		// The picker button is hidden when the dialog would offer nothing to choose.
		if (this.pickerButton != null) {
			// is there anything to filter?
			if (!presenceTabEnabled && !allTabsEnabled) {
				this.pickerButton.setVisibility(View.GONE);
			}
			else {
				this.pickerButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void submitSearch() {
		// The condition reduces to "local search off or contacts loaded"; while local contacts are
		// still loading, Enter does nothing.
		if (!searchLocalEnabled || (searchLocalEnabled && ContactsHandler.isLoaded())) {
			// start new corporate search
			startCorpSearch();
			((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contactList.getWindowToken(), 0);
		}
	}
    
	/**
	 * Builds a vCard instance for the given contact
	 */
	public final ContactInfo buildVCard(Contact contact) {
		// Stays null when the loader throws, so callers get null instead of an exception.
		ContactInfo vCard = null;

		try {
			vCard = NativeContactsLoader.getInstance(getActivity().getApplicationContext()).buildContactInfo(contact, false);
		} catch (Exception exc) {
			AppUtils.logException(TAG, "Exception while creating vCard instance: ", exc);
		}

		return vCard;
	}
	
	//  ContactSearchCallback interface
	
	@Override
	public final void onSearchFinished() {
		
		// The ContactSearchCallback methods may be called from search threads; each wraps its work
		// in a Runnable posted to uiHandler.
		uiHandler.post(new SearchFinishedRunnable(this));
	}


	@Override
	public final void onCorpCountReceived(final int total) {

		uiHandler.post(new CorpCountRunnable(this, total));
	}


	@Override
	public final void onCorpResultReceived(final String queryResult) {
		
		uiHandler.post(new CorpResultRunnable(this, queryResult));
	}

	//  PresenceListener interface: presence changes redraw the presence icons of the rows

	@Override
	public final void onPresenceChanged(int state) {
		// A presence change posts the same CorpUpdateRunnable that a completed directory search
		// posts.
		uiHandler.post(new CorpUpdateRunnable((CorporateResultHandler) corpResultHandler));
	}

	@Override
	public final void onUserChanged(String address) {
		uiHandler.post(new CorpUpdateRunnable((CorporateResultHandler) corpResultHandler));
	}

	// TextWatcher interface

	/*
	 * Invoked when the user enters new characters in the search text field.
	 * Searches either the local native contacts list, or restart a new search at the corporate
	 * phonebook.
	 */
	@Override
	public void afterTextChanged(Editable text) {
			// Example: "Mu\n" is cut to "Mu", selected and submitted. setText fires this watcher
			// again with "Mu", which then takes the filter branch below.
			if (text.toString().contains("\n")) {
				searchInput.setText(text.toString().substring(0, text.toString().indexOf("\n")));
				searchInput.selectAll();
				submitSearch();
			} else {
				//Filter the native contacts list
				if (ContactsHandler.isLoaded() || searchCorpEnabled)
					contactFilter.filter(text.toString());
				
				// Under searchLock the previous task is interrupted before a new one starts, so
				// only the latest typed text is tracked.
				synchronized(searchLock) {
					//Interrupt a previous search at the corporate phonebook, restart a new one
					if (textSearchThread != null) {
						textSearchThread.interrupt();
						textSearchThread = null;
					}
					
					if (searchCorpEnabled && text.length() >= 2) {
						// Marks that the new task has not yet started a corporate search.
						corpSearchStarted = false;
						textSearchThread = new Thread(new CorpSearchTask(this));
						textSearchThread.start();
					}
				}
				
				// Empty text clears the shared corporate results and posts the clearing of the
				// shown rows.
				if (text.length() == 0) {
					// the search text has been reset, clean up
					corporateContacts.clear();
					uiHandler.post(new ClearResultsRunnable(this));
				}
			}
	}
	
	@Override
	public final void enableSearchControls() {
		// Only local modes were locked by refreshContacts; in directory-only mode the overlay and
		// controls are left as they are.
		if (searchLocalEnabled) {
			// Enable search functionality (lock is released)
			if (contactAdapter != null)
				uiHandler.post(new ShowContactsRunnable(this));
			//hide progress and enable controls
			try {
				// An exception here is only printed, and the controls below are still enabled.
				progressOverlay.setVisibility(View.GONE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (searchInput != null)
				searchInput.setEnabled(true);
			if (filterIcon != null)
				filterIcon.setEnabled(true);
			if (pickerButton != null)
				pickerButton.setEnabled(true);
		}
	}

    @Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// NA
	}

	@Override
    public void onClick (View view) {
	    // The picker button re-enters onClick with filterIcon, so both views share one branch.
	    switch (view.getId()) {
    		case R.id.contactSearchPicker:
    			 onClick(filterIcon);
    		    break;
            case R.id.contactSearchIco:
                {
	                // A click while the popup is showing closes it instead of opening the dialog.
	                if((filterPopup != null) && filterPopup.isShowing()){
	                    if((filterPopup != null))
	                        if(filterPopup.isShowing())
	                            filterPopup.dismiss();
	                } else {
					    TabsAdapter.hideKeyboard();

						final int[] searchOptions;
						final String[] searchLabels;
						// Each label's position maps to an option code through searchOptions; for
						// example, without presence the third row (position 2) is code 3,
						// directory. The break in the last branch leaves without a dialog.
						if (allTabsEnabled) {
							if (presenceTabEnabled) {
								// all filters available
								searchLabels = new String[]{getString(R.string.all_contacts),
										getString(R.string.tab_contacts),
										getString(R.string.tab_presence),
										getString(R.string.menu_corporator_phonebook)};
								searchOptions = new int[]{0,1,2,3};
							} else {
								// presence is not available
								searchLabels = new String[]{getString(R.string.all_contacts),
										getString(R.string.tab_contacts),
										getString(R.string.menu_corporator_phonebook)};
								searchOptions = new int[]{0,1,3};
							}
						} else if (presenceTabEnabled) {
							// all,directory are not available without corporate phonebook option
							searchLabels = new String[]{getString(R.string.tab_contacts),
									getString(R.string.tab_presence)};
							searchOptions = new int[]{1,2};
						} else {
							// nothing to filter
							break;
						}

						final ListAdapter searchTypeAdapter = new FilterTypeAdapter(this, getActivity(), searchLabels, searchOptions);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.set_filter);
						
						builder.setAdapter(searchTypeAdapter, new FilterSelectListener(this, searchOptions));
						final AlertDialog dialog = builder.create();
						dialog.setOwnerActivity(getActivity());
						dialog.show();

	                }   
                }
                break;
            default:
            	break;
        }
    }
		
	//  Fragment interface handlers

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields when the activity is re-created, so onCreate runs
		// once while onCreateView runs again.
		setRetainInstance(true);
		
		// The static appContext holds the activity used for settings and toasts.
		appContext = getActivity();
		
		try {
			ContactsHandler.addListener(this);
			PresenceManager.addListener(this);
		} catch (Exception e) {
			AppUtils.logException(TAG, e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.rootView = inflater.inflate(R.layout.contact_search_main, container, false);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Without arguments, isPicker stays false.
			isPicker = arguments.getBoolean(ContactsFragment.CONTACT_PICKER_KEY, false);
		}
		
		if (isPicker) {
			if (AppUtils.isLightTheme())
				rootView.setBackgroundResource(R.drawable.app_background_holo_light);
		}
		
		contactList  = (ListView) rootView.findViewById(R.id.contactList);
		searchProgress = (ProgressBar) rootView.findViewById(R.id.searchProgress);
		searchInput   = (EditText) rootView.findViewById(R.id.editTextSearch);
		pickerButton   = rootView.findViewById(R.id.contactSearchPicker);
		filterIcon   = (ImageView) rootView.findViewById(R.id.contactSearchIco);
		progressOverlay = rootView.findViewById(R.id.progressOverlay);
		
		AppUtils.trace();
		
		// Read the search order preference only if this option is enabled in the preferences
		if (ClientSettings.isCorporatePhonebookEnabled()) {
			allTabsEnabled = true;
			
	        this.searchLocalEnabled = SettingsStore.getBooleanValue(appContext, "ContactsSettings", SEARCH_LOCAL_KEY);
	        this.searchCorpEnabled = SettingsStore.getBooleanValue(appContext, "ContactsSettings", SEARCH_CORP_KEY);
	        this.searchPresenceEnabled = SettingsStore.getBooleanValue(appContext, "ContactsSettings", SEARCH_PRESENCE_KEY);
	        // but be sure that at least one filter is set at this point
	        if (!this.searchLocalEnabled && !this.searchCorpEnabled) {
	        	this.searchLocalEnabled = true;
	        }
		} else {
			allTabsEnabled = false;
			
		    this.searchLocalEnabled = true;
		    this.searchCorpEnabled = false;
		}
		
		if (ClientSettings.isImEnabled() && AppUtils.isValidHost(ClientSettings.getImHost())) {
			presenceTabEnabled = true;
		} else {
			presenceTabEnabled = false;
		}

		if (this.pickerButton != null) {
			// is there anything to filter?
			if (!presenceTabEnabled && !allTabsEnabled) {
				this.pickerButton.setVisibility(View.GONE);
			}
			else {
				this.pickerButton.setVisibility(View.VISIBLE);
			}
		}
	    
		searchInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// Assigns the static shared list, so every new view starts with no corporate results.
		this.corporateContacts = new ArrayList();
		
		itemLayoutId = !AppUtils.isLightTheme() ? R.layout.list_item : R.layout.list_item_theme_black;
		
		contactAdapter = new SeparatedContactsAdapter(getActivity(), itemLayoutId);
		searchInput.addTextChangedListener(this);
		searchInput.setOnKeyListener(this);
		
		AppUtils.trace();
		
		pickerButton.setOnClickListener(this);
		filterIcon.setOnClickListener(this);

	    // The filter comes from the adapter, so it acts on whatever entries are currently added.
	    contactFilter = contactAdapter.getFilter();
		contactList.setAdapter(contactAdapter);
		contactList.setTextFilterEnabled(true);
		contactList.setCacheColorHint(0);
		
		contactList.setOnItemClickListener(itemClickListener);
		// Needs filterIcon, and refreshContacts needs the adapter, input and filter, so both must
		// come after the setup above.
		updateFilterIcon();
		// Directory-only mode starts with an empty list until a search is made.
		if (searchLocalEnabled) {
			refreshContacts(false);
		}
		
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		try {
			ContactsHandler.removeListener(this);
			PresenceManager.removeListener(this);
		} catch (Exception e) {
			AppUtils.logException(TAG, e);
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKey (View view, int keyCode, KeyEvent event) {
		
		boolean consumed = false;
		// Search toggles the keyboard and Enter submits, both consumed on ACTION_DOWN. Back is
		// never consumed, so default back handling still runs after the popup is closed.
		switch(keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
			//Toggle keyboard
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager inputManager  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                	inputManager.toggleSoftInput(0, 0);
                	consumed = true;
				}
                break;
			case KeyEvent.KEYCODE_ENTER:
			//Start corporate phonebook search
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					submitSearch();
					consumed = true;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// While a redirect is requested, Back also sends the DTMF digits shown through
					// SipService.
					if (DialtactsActivity.sRedirectRequested) {
						SipService.getInstance().sendDtmf("**42", -1);
					}
	                if((filterPopup != null) && filterPopup.isShowing())
	                    if(filterPopup != null)
	                        if(filterPopup.isShowing())
	                            filterPopup.dismiss();
				}
				break;
		}
		return consumed;
	}

	@Override
	public void onPause() {
		
		// hide the keyboard
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contactList.getWindowToken(), 0);

		// setText("") fires afterTextChanged with empty text, which clears the corporate results;
		// ClearSearchRunnable then runs on its own thread.
		if (!skipPauseClear) {
			searchInput.setText("");
			new Thread(new ClearSearchRunnable(this)).start();
		} else {
			skipPauseClear = false;
		}

		// Filtering with an empty string shows every entry in the adapter again.
		if (DialtactsActivity.sRedirectRequested || MCClient.restartRequested)
			contactFilter.filter("");
		
	    super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Branches are checked in order: presence, then mixed, then local. Directory-only mode
			// matches none and keeps the adapter as it is. notifyDataSetChanged runs in every
			// case, and exceptions are only logged.
			if (ContactsHandler.isLoaded() && searchPresenceEnabled) {
				// just refresh the favorites view
				contactAdapter.clear();
				contactAdapter.addItems(ContactsHandler.getFavorites());
				contactAdapter.sortItems();
			} else if (ContactsHandler.isLoaded() && searchLocalEnabled && searchCorpEnabled) {
				contactAdapter.clear();
				contactAdapter.addItems(ContactsHandler.getContacts());
				contactAdapter.addItems(corporateContacts);
				contactAdapter.sortItems();
			} else if (ContactsHandler.isLoaded() && (searchLocalEnabled || !searchCorpEnabled)) {
				contactAdapter.clear();
				contactAdapter.addItems(ContactsHandler.getContacts());
			}
			contactAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			AppUtils.logException(TAG, e);
		}
	}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // NA
    }
   
}
