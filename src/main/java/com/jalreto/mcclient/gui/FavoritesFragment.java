package com.jalreto.mcclient.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.ContactCard;
import com.jalreto.mcclient.contacts.ContactChange;
import com.jalreto.mcclient.contacts.ContactChangeListener;
import com.jalreto.mcclient.contacts.ContactChangeNotifier;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.contacts.EntryType;
import com.jalreto.mcclient.events.PresenceListener;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.service.ContactInfo;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the fragment used to show the favorites tab page.<br/>
 * At its disposal it has a FavoritesAdapter to display a list of favorite Contacts in a
 * display optimized for favorites
 *
 */
public class FavoritesFragment extends TabFragment implements PresenceListener, ContactChangeListener {

  final static String TAG = "FavoritesFragment";

  /** Number of favorite slots */
  private static int FAVORITES_COUNT = 6;

  /** The adapter used for showing contacts in list format */
  FavoritesAdapter adapter;
  /** The list showing the favorites */
  ListView favoritesList;
  /** The view shown when no favorites are set; clicking it starts edit mode */
  private View editView;

  /** request code of the picker intent */
  private static final int REQUEST_PICK_CONTACT = 123;

  /** List of favorites as set via the ContactChangeNotifier */
  static List favoriteContacts;
  /** set to true when a favorite was changed, and evaluated when exiting edit mode to see whether the list must be saved */
  static boolean favoritesChanged = false;
  /** The index of the favorite item the user requested to edit via the contact picker activity */
  static int contactIndexPicking = -1;

  /** Menu item: edit the favorites pane */
  private static final int MENU_EDIT = 31;

  /** Flag indicating whether the favorites fragment is in edit mode or not */
  static boolean editing = false;
  /** The currently selected contact, reserved for contact actions requested by the user */
  private Contact selectedContact = null;

  /** guards against re-entering setEditMode() */
  private boolean busy = false;

  /**
   * Built at field initialization, before the fragment is attached, so getActivity() may still be
   * null here; ListTouchListener feeds every list touch into this detector.
   */
  final GestureDetector gestureDetector = new GestureDetector(getActivity(), new FlingGestureListener(FavoritesFragment.this));

  /** Menu custom action mode */
  private static ActionMode actionMode;

  /**
   * Sets up the list, its adapter and its listeners
   * @param view
   */
  private void setupList(View view) {
    adapter = new FavoritesAdapter(FavoritesFragment.this, getActivity(), new ArrayList<Contact>());
    favoritesList = (ListView) view.findViewById(R.id.favoritesList1);
    favoritesList.setAdapter(adapter);
    favoritesList.setOnItemClickListener(clickListener);
    favoritesList.setOnItemLongClickListener(longClickListener);

    favoritesList.setOnTouchListener(touchListener);
  }

  /**
   * Lets you show the given contact card
   *
   * @param contact to be shown
   */
  void showContactCard(Contact contact) {
    Logger.debug(TAG, "show contact card - " + contact);
    if(contact != null) {
      ContactInfo contactInfo = contact.getVCard();

      Intent intent = new Intent(getActivity(), ContactCard.class);
      // true => finish this activity before starting the other
      intent.putExtra("finish_activity_after_call", true);
      intent.putExtra("contact", contactInfo);
      startActivity(intent);

      // in 2-pane layout the dialtacts activity remains alive after starting
      // the contact card so we must finish it manually
      if(getActivity() instanceof DialtactsActivity) {
        getActivity().finish();
      }
    }
  }

  /**
   * Switches edit mode on or off, shows or finishes the action bar and tells the tab manager. Only
   * acts inside MCClient; busy drops nested calls, such as onDestroyActionMode calling back in
   * while the action mode finishes.
   */
  void setEditMode(boolean onOff) {
    if(busy || !(getActivity() instanceof MCClient)) return;
    busy = true;
    if(onOff) {
      editing = true;
      editView.setVisibility(View.GONE);
      adapter.notifyDataSetChanged();
      // CAB pops up when long clicking an item or clicking on "edit"
      if(actionMode == null) {
        actionMode = getSherlockActivity().startActionMode(new ActionModeCallback(FavoritesFragment.this));
        actionMode.setTitle(R.string.favorites_add);
      }
    }
    else {
      // IMPORTANT: also called when fragment is being destroyed!
      if(adapter != null) {
        adapter.notifyDataSetChanged();
        // Saves only on a real on-to-off transition with pending changes, so repeated off calls do
        // not save twice.
        if(editing != onOff && favoritesChanged) {
          final FragmentActivity activity = getActivity();
          if(activity != null) {
            ContactChangeNotifier.getInstance(activity).saveFavorites();
          }
          else {
            Logger.error(TAG, "editFavorites(): no Activity context available!!!");
          }
        }
      }
      else {
        Logger.error(TAG, "adapters are null!!!");
      }

      // Shows the edit view only when none of the first FAVORITES_COUNT slots holds a non-EMPTY
      // contact.
      if(editView!=null && favoriteContacts!=null && favoriteContacts.size()>=FAVORITES_COUNT) {
        boolean usedFound = false;
        for(int x=0; x<FAVORITES_COUNT; x++) {
          if(favoriteContacts.get(x) != null && ((Contact)favoriteContacts.get(x)).getType() != EntryType.EMPTY)
            usedFound = true;
        }
        if(usedFound) editView.setVisibility(View.GONE);
        else editView.setVisibility(View.VISIBLE);
      }

      favoritesChanged = false;
      editing = false;

      // finish the action mode as well
      if (actionMode != null) {
        // actionMode is cleared before finish(), so the callback's setEditMode(false) sees no
        // action mode left to finish.
        final ActionMode mode = actionMode;
        actionMode = null;
        mode.finish();
      }
    }

    if(getActivity() != null && getActivity() instanceof MCClient) {
      ((MCClient)getActivity()).getTabManager().setSwipeEnabled(!onOff);
    }

    busy = false;
  }

  /** Used scale from dp to pixels */
  private DisplayMetrics displayMetrics;
  private int dpToPx(int dp) {
    if(displayMetrics == null) {
      final Display display = getActivity().getWindowManager().getDefaultDisplay();
      displayMetrics = new DisplayMetrics();
      display.getMetrics(displayMetrics);
    }
    // Converts using ydpi over the 160 default density, e.g. 16 dp at 240 ydpi gives 24 px. This
    // is the physical vertical dpi, not the density bucket.
    return Math.round((float)dp * displayMetrics.ydpi / DisplayMetrics.DENSITY_DEFAULT);
  }

  int dividerHeight = 0;

  /**
   * Clears the adapter, adds the favorites (6 entries) to it, updates the divider height
   * and shows or hides the edit view depending on whether any favorite is set
   */
  final void refreshList() {
    // Does nothing until the first global layout pass, because the divider math needs the real
    // view height.
    if(layoutReady && isAdded()) {
      boolean hasFavorites = false;
      if (favoriteContacts != null && favoriteContacts.size() >= FAVORITES_COUNT) {
        adapter.clear();
        // Fills exactly six slots; null entries are still added so the positions stay fixed.
        for(int j=0; j < FAVORITES_COUNT; j++) {
          final Contact contact = (Contact) favoriteContacts.get(j);
          adapter.addContact(contact);
          if(contact!=null && contact.getType() != EntryType.EMPTY) hasFavorites = true;
        }
        int vSpace = 0;
        // Items plus one, halved, gives rows, e.g. 11 list items give 6 rows. Spare height minus
        // 32 dp is spread over the gaps between rows, e.g. (700-48-6*100)/5 = 10 px. Gaps of 4 px
        // or less fall back to 16 dp.
        final int items = favoritesList.getCount() + 1;
        // With at most two items there is one row and no gap to divide by, so rows-1 never reaches
        // zero.
        if(items <= 2) dividerHeight = dpToPx(16);
        else {
          int rows = items/2;
          int rowHeight = (int) getResources().getDimension(R.dimen.list_item_height);

          vSpace = (getListHeight()-dpToPx(32)-(rows*rowHeight)) / (rows-1);
          if(vSpace > 4) dividerHeight = vSpace;
          else dividerHeight = dpToPx(16);
          Logger.debug(TAG, "setDividerHeights() - items: " + rows + ", divider height: " + dividerHeight);
        }
      } // END refresh
      else {
        adapter.clear();
      }
      // MUST NOT hide during edit mode!
      if(!editing) {
        if(hasFavorites) editView.setVisibility(View.GONE);
        else editView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Starts the contextual action bar for edit mode
   */
  private void startEditMode() {
    actionMode = getSherlockActivity().startActionMode(new ActionModeCallback(FavoritesFragment.this));
    actionMode.setTitle(R.string.favorites_add);
  }

  /**
   * Same divider calculation as in refreshList.
   */
  private void updateDividerHeights() {
    int vSpace = 0;
    final int items = favoritesList.getCount() + 1;
    if(items <= 2) dividerHeight = dpToPx(16);
    else {
      int rows = items/2;
      int rowHeight = (int) getResources().getDimension(R.dimen.list_item_height);

      vSpace = (getListHeight()-dpToPx(32)-(rows*rowHeight)) / (rows-1);
      if(vSpace > 4) dividerHeight = vSpace;
      else dividerHeight = dpToPx(16);
      Logger.debug(TAG, "setDividerHeights() - items: " + rows + ", divider height: " + dividerHeight);
    }
  }

  private int getListHeight() {
    // Returns 0 before the view exists, which makes vSpace negative and picks the 16 dp fallback.
    if(getView()!=null) return getView().getHeight();
    return 0;
  }

  /**
   * Presence data changed: lets the adapter redraw the list on the UI thread
   */
  @Override
  public final void onPresenceChanged(int m) {
    if(favoritesList != null) {
    // Posted to the list, because presence callbacks may arrive off the UI thread.
    favoritesList.post(new Runnable() {

      @Override
      public void run() {
        adapter.notifyDataSetChanged();
      }
    });
    }
  }

  /**
   * This is where the change from favorites is handled
   */
  @Override
  public final void onContactsChanged(ContactChange changeType) {
    if(changeType == ContactChange.FAVORITES) {
      favoriteContacts = ContactChangeNotifier.getInstance(getActivity()).getContactsByType(ContactChange.FAVORITES);
      refreshList();
    }
  }

  /**
   * Redraws the visible list items on the UI thread
   */
  @Override
  public final void onUserChanged(String parameter) {
    if(favoritesList != null) {
    favoritesList.post(new Runnable() {

      @Override
      public void run() {
        int count = adapter.getCount();
        for(int i=0; i<count; i++) {
          if(favoritesList.getChildAt(i) != null) {
            // Rebinds each visible row in place instead of rebuilding the whole list.
            adapter.getView(i, favoritesList.getChildAt(i), null);
          }
        }
      }
    });
    }
  }

	@Override
	public final void onContactsCleared(ContactChange changeType) {
		if(changeType == ContactChange.FAVORITES) {
			favoriteContacts = null;
      refreshList();
		}
	}

  /**
   * Dispatches the activity result coming from the contact picker activity
   *
   */
  @Override
  public void onActivityResult(int activityId, int result, Intent data) {
    if(result == Activity.RESULT_OK) {
      switch(activityId) {
        // the result of a pick contact intent
        case REQUEST_PICK_CONTACT:
          Logger.debug(TAG, "pick result ok");
          Contact picked = null;
          // Accepts a pick only while still editing; the size check keeps contactIndexPicking
          // inside the list.
          if(editing && data != null && favoriteContacts != null && favoriteContacts.size()>contactIndexPicking) {
            if(data.hasExtra("_id")) {
              // The "_id" extra names a local contact. Otherwise a serialized ContactInfo becomes
              // a CORPORATE contact, and a bad extra is logged and ignored.
              long id = data.getLongExtra("_id", 0L);
              picked = ContactsHandler.getContactById(id);
            }
            else if(data.hasExtra("contact")) {
              try {
                picked = new Contact(EntryType.CORPORATE, (ContactInfo)data.getSerializableExtra("contact"));
              }
              catch (Exception e) {
                AppUtils.logException(TAG, "onActivityResult() - exception occoured trying to obtain a VCard", e);
              }
            }
            if(picked != null) {
              Logger.debug(TAG, "has contact extra - sContactIndexPicking=" + contactIndexPicking + ", name=" + picked.getName());
              if(picked.getType().equals(EntryType.LOCAL)) {
                picked.setNumber(picked.getNumber());
              }
            	ContactChangeNotifier.getInstance(getActivity()).setFavorite(contactIndexPicking, picked);
              favoritesChanged = true;
              contactIndexPicking = -1;
              // refresh the list right away
              refreshList();
            }
            break;
          }
      } // END switch activity result type
    } // END result OK
    /* We don't know whether the called activity took care of closing the keyboard, so
     * we make sure that it is no longer visible
     */
    try {
      // Runs whatever the result was, including a cancelled pick.
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    catch (Exception e) {
      AppUtils.logException(TAG, "Exception trying to force-hide the soft keyboard", e);
    }
    super.onActivityResult(activityId, result, data);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if(getActivity() instanceof MCClient) {
      MenuItem menuItem = menu.add(4, MENU_EDIT, 0, R.string.edit);
      menuItem.setIcon(R.drawable.ic_ab_edit);
    }
  }

  boolean corporateEnabled;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.favorites_fragment, container, false);
    corporateEnabled = ClientSettings.isImEnabled() && AppUtils.isNotEmpty(ClientSettings.getImHost());

    editView = view.findViewById(R.id.favoritesEdit);

    setHasOptionsMenu(true);

    adapter = new FavoritesAdapter(FavoritesFragment.this, getActivity(), new ArrayList<Contact>());
    favoritesList = (ListView) view.findViewById(R.id.favoritesList1);
    favoritesList.setAdapter(adapter);
    favoritesList.setOnItemClickListener(clickListener);
    favoritesList.setOnItemLongClickListener(longClickListener);

    favoritesList.setOnTouchListener(touchListener);


    // Restores the static editing flag after the view is recreated.
    setEditMode(editing);

    // CLICK on edit view
    editView.setOnClickListener(new EditClickListener(FavoritesFragment.this));

    // Refreshing waits for the first layout so the list height is known.
    view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(FavoritesFragment.this, view));

    // START LISTENING
    ContactChangeNotifier.addListener(FavoritesFragment.this);
	PresenceManager.addListener(FavoritesFragment.this);

    // Loads the favorites after the listeners are registered, so no change is missed in between;
    // the list is still filled only after layout.
    favoriteContacts = ContactChangeNotifier.getInstance(getActivity()).getContactsByType(ContactChange.FAVORITES);
    return view;
  }

  /**
   * Called on long clicking a list item - in edit mode this clears the favorite,
   * otherwise it switches to edit mode
   */
  private final AdapterView.OnItemLongClickListener longClickListener = new ListLongClickListener(FavoritesFragment.this);

  /**
   * Handles single tap events on fields
   */
  private final AdapterView.OnItemClickListener clickListener = new FavoritesItemClickListener(FavoritesFragment.this);

  static volatile boolean layoutReady = false;
  @Override
  public void onDestroyView() {
    // Leaves edit mode first, so pending changes are saved while the activity is still reachable.
    if(editing) setEditMode(false);
    // STOP LISTENING
    ContactChangeNotifier.removeListener(FavoritesFragment.this);
    PresenceManager.removeListener(FavoritesFragment.this);
    // The flag is static, so the next view has to wait for its own layout pass again.
    layoutReady = false;
    selectedContact = null;
    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    boolean handled = true;
    if(id == MENU_EDIT) {
      setEditMode(!editing);
    }
    else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Listens for the touch event on the ListView to pass it to the GestureDetector,
   * so that the onFling() event can be generated.<br/>
   */
  private final View.OnTouchListener touchListener = new ListTouchListener(FavoritesFragment.this);
    
}
