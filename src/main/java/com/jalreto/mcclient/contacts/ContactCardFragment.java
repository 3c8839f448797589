/*
 * Shows one contact's card: its name, organization, optional photo and a list of phone numbers and
 * chat addresses, and acts on taps in that list. onCreateView reads the ContactInfo and the
 * finish-after-call flag from the fragment arguments. It flattens the contact's number groups into
 * the entries list as a header row followed by its value rows, and hands that same list to a
 * ContactCardAdapter. The click handlers index entries by list position: a tap on a number places
 * a call, a long tap sends an SMS, a tap on a chat address opens a conversation, and a tap on a
 * URL opens a browser. When finishActivityAfterCall is set, a call closes the host activity, a
 * chat closes it only when it is a ContactCard, and an SMS passes the activity on to the SIP
 * service.
 */
package com.jalreto.mcclient.contacts;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.presence.ConversationActivity;
import com.jalreto.mcclient.gui.settings.PresenceContactsListFragment;
import com.jalreto.mcclient.service.ContactInfo;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;

public final class ContactCardFragment extends SherlockFragment
  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
  /**
   * Tag under which exceptions from callNumber are logged.
   */
  static final String LOG_TAG = "ContactCard";
  /**
   * These two key constants hold the same text as the literal argument keys read in onCreateView.
   */
  public static final String EXTRA_FINISH_ACTIVITY_AFTER_CALL = "finish_activity_after_call";
  public static final String EXTRA_CONTACT = "contact";
  public static final String FRAGMENT_TAG = "ContactCardFragment";
  private static final boolean DEBUG = false;
  private ListView listView;
  private TextView nameView;
  private TextView organizationView;
  private ImageView pictureView;
  /**
   * Contact read from the arguments in onCreateView; when it is null the list is built empty.
   */
  private ContactInfo contact;
  /**
   * Photo source; the picture view is shown only when this is non-null and reports that it has a
   * photo.
   */
  private Contact photoProvider;
  /**
   * Read from the arguments with false as the default; decides whether a call, chat or SMS ends
   * the host activity.
   */
  private boolean finishActivityAfterCall;
  /**
   * ContactCardEntry items in display order; positions from the click callbacks index straight
   * into this list, so it must be the same list the adapter was given.
   */
  private ArrayList entries;
  private ContactCardAdapter adapter;
  private final boolean enabled = false;

  /**
   * Rebuilds entries from contact and binds a fresh adapter and both listeners, following the same
   * steps as onCreateView. The list view, and the name and organization views when a contact is
   * set, must already be found, since they are used without null checks.
   */
  private void buildEntries()
  {
    this.entries = new ArrayList();
    if (this.contact != null) {
      this.nameView.setText(this.contact.getName());
      // Organization text joins company and department: "Acme" and "Sales" give "Acme, Sales", a
      // department alone gives "Sales", and with neither the view keeps its inflated visibility.
      String orgString = this.contact.getCompany();
      if (AppUtils.isNotEmpty(this.contact.getDepartment()))
        if (AppUtils.isNotEmpty(orgString)) {
          orgString = orgString + ", " + this.contact.getDepartment();
        }
        else {
          orgString = this.contact.getDepartment();
        }
      if (AppUtils.isNotEmpty(orgString)) {
        this.organizationView.setText(orgString);
        this.organizationView.setVisibility(View.VISIBLE);
      }
      // Each non-empty number group adds one header labelled from a string resource, then one TEL
      // row per number, in the fixed order cell, home, work, main, custom, callback, fax, other,
      // pager.
      if (AppUtils.isNotEmpty(this.contact.getCellNumbers())) {
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_cell, null, (byte) 0));
        for (int i = 0; i < this.contact.getCellNumbers().size(); i++) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getCellNumbers().get(i), (byte) 0));
        }
      }
      if (AppUtils.isNotEmpty(this.contact.getHomeNumbers())) {
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_home, null, (byte) 0));
        for (int i = 0; i < this.contact.getHomeNumbers().size(); i++) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getHomeNumbers().get(i), (byte) 0));
        }
      }
      if (AppUtils.isNotEmpty(this.contact.getWorkNumbers())) {
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_work, null, (byte) 0));
        for (int i = 0; i < this.contact.getWorkNumbers().size(); i++) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getWorkNumbers().get(i), (byte) 0));
        }
      }
      if (AppUtils.isNotEmpty(this.contact.getMainNumbers())) {
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_main, null, (byte) 0));
        for (int i = 0; i < this.contact.getMainNumbers().size(); i++) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getMainNumbers().get(i), (byte) 0));
        }
      }

      // custom entries are stored as "label ##number"
      if (AppUtils.isNotEmpty(this.contact.getCustomNumbers())) {
        // Each custom string is split on " ##" into a header with the label text and a TEL row
        // with the number: "Office ##5551234" gives header "Office" and number "5551234". Strings
        // without the separator are skipped, and any parts after a second separator are ignored.
        String custom_title = null;
        String custom_number = "";
        for (int i = 0; i < this.contact.getCustomNumbers().size(); i++) {
          if (AppUtils.isNotEmpty((String)this.contact.getCustomNumbers().get(i)) && ((String)this.contact.getCustomNumbers().get(i)).contains(" ##")) {
            String[] custom = ((String)this.contact.getCustomNumbers().get(i)).split(" ##");
            custom_title = custom[0];
            custom_number = custom[1];
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, 0, custom_title, (byte) 0));
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, custom_number, (byte) 0));
          }
        }
      }

      if (AppUtils.isNotEmpty(this.contact.getCallbackNumbers())) {
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_callback, null, (byte) 0));
        for (int i = 0; i < this.contact.getCallbackNumbers().size(); i++) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getCallbackNumbers().get(i), (byte) 0));
        }
      }
      if (AppUtils.isNotEmpty(this.contact.getFaxNumbers())) {
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_fax, null, (byte) 0));
        for (int i = 0; i < this.contact.getFaxNumbers().size(); i++) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getFaxNumbers().get(i), (byte) 0));
        }
      }
      if (AppUtils.isNotEmpty(this.contact.getOtherNumbers())) {
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_other, null, (byte) 0));
        for (int i = 0; i < this.contact.getOtherNumbers().size(); i++) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getOtherNumbers().get(i), (byte) 0));
        }
      }
      if (AppUtils.isNotEmpty(this.contact.getPagerNumbers())) {
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_pager, null, (byte) 0));
        for (int i = 0; i < this.contact.getPagerNumbers().size(); i++) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getPagerNumbers().get(i), (byte) 0));
        }
      }

      // The additional number gets its own "other" header only when no other numbers exist;
      // otherwise it is appended as a TEL row with no header of its own.
      if (AppUtils.isNotEmpty(this.contact.getAdditionalNumber())) {
        if (AppUtils.isEmpty(this.contact.getOtherNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_other, null, (byte) 0));
        }
        this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, this.contact.getAdditionalNumber(), (byte) 0));
      }
      // Chat addresses are listed when RCS is off, or when it is on and chat is available for the
      // contact's user id; the header text differs between the two cases.
      boolean rcsState = AppUtils.isRcsEnabled();
      if ((!rcsState) || (PresenceContactsListFragment.isChatAvailable(getActivity(), this.contact.getUserId())))
      {
        if (AppUtils.isNotEmpty(this.contact.getImAddresses())) {
          String imString;
          if (rcsState)
            imString = getString(R.string.start_chat);
          else {
            imString = getString(R.string.chat) + " / " + getString(R.string.contact_card_email_work);
          }
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, 0, imString, (byte) 0));
          for (int i = 0; i < this.contact.getImAddresses().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.IM, 0, (String)this.contact.getImAddresses().get(i), (byte) 0));
          }
        }
      }
    }

    // The adapter wraps entries itself, so the rows it draws and the positions the click handlers
    // read refer to the same items.
    this.adapter = new ContactCardAdapter(this, getActivity(), this.entries);
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemLongClickListener(this);
    this.listView.setOnItemClickListener(this);
  }

  /**
   * Opens ConversationActivity for the given user id. It does nothing when the fragment is
   * detached, when IM is disabled, when the id is empty or when presence runs without IM.
   */
  private void startConversation(String user) {
    if (getActivity() == null)
      return;
    if (!ClientSettings.isImEnabled())
      return;
    if (AppUtils.isNotEmpty(user))
    {
      if (ClientSettings.isPresenceWithoutIm())
        return;

      Intent chatConversation = new Intent(getActivity(), ConversationActivity.class);
      chatConversation.putExtra("argument_user_id", user);
      startActivity(chatConversation);
      // The host is finished only when the flag is set and it is a ContactCard.
      if ((this.finishActivityAfterCall) && ((getActivity() instanceof ContactCard)))
        getActivity().finish(); 
    }
  }

  /**
   * Places a call, or starts an SMS when sendSMS is true, through the SipService singleton.
   * Nothing happens when the fragment is detached, when the number is empty or when no service
   * instance exists. Any exception is logged and not rethrown.
   */
  private void callNumber(String number, boolean sendSMS) {
    if ((getActivity() == null) || (!AppUtils.isNotEmpty(number)))
      return;
    try
    {
      SipService service = SipService.getInstance();
      if (service == null)
        return;
      if (sendSMS) {
        // For an SMS the activity is passed as the one to finish only when finishActivityAfterCall
        // is set; otherwise null is passed.
        service.sendSms(number, getActivity(), this.finishActivityAfterCall ? getActivity() : null);
      } else {
        service.makeCall(number);
        // Unlike a chat, a call ends the host activity whatever its type when the flag is set.
        if (this.finishActivityAfterCall)
          getActivity().finish();
      }
    }
    catch (Exception e) {
      AppUtils.logException(LOG_TAG, "Exception: ", e);
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reads the arguments, finds the views and builds entries inline, using the same steps as
    // buildEntries.
    View fragView = inflater.inflate(R.layout.contact_card, container, false);
    Bundle arguments = getArguments();
    if (arguments != null) {
      this.contact = ((ContactInfo)arguments.getSerializable("contact"));
      this.finishActivityAfterCall = arguments.getBoolean("finish_activity_after_call", false);
    }
    // A missing contact in a ContactCard host finishes the activity and returns the view without
    // wiring the list. In any other host the card is shown with an empty list.
    if ((this.contact == null) && ((getActivity() instanceof ContactCard)))
      getActivity().finish();
    else
    {
      (fragView).setBackgroundResource(R.drawable.app_background_repeatable);
      this.listView = ((ListView)fragView.findViewById(android.R.id.list));
      this.nameView = ((TextView)fragView.findViewById(R.id.contactTxtName));
      this.organizationView = ((TextView)fragView.findViewById(R.id.contactOrganization));
      this.pictureView = ((ImageView)fragView.findViewById(R.id.contactPicture));
      // The photo is used only when a provider exists and reports one; otherwise the picture view
      // is hidden.
      if ((this.photoProvider != null) && (this.photoProvider.hasPhoto()))
      {
        Drawable photo = this.photoProvider.getPhoto();
        this.pictureView.setImageDrawable(photo);
        this.pictureView.setVisibility(View.VISIBLE);
        // The placeholder icon is hidden in both branches.
        fragView.findViewById(R.id.contactIcon).setVisibility(View.GONE);
      }
      else {
        this.pictureView.setVisibility(View.GONE);
        fragView.findViewById(R.id.contactIcon).setVisibility(View.GONE);
      }
      // A zero cache color hint is transparent, so the list keeps showing the background set above
      // while it scrolls.
      this.listView.setCacheColorHint(0);

      this.entries = new ArrayList();
      if (this.contact != null) {
        this.nameView.setText(this.contact.getName());
        String orgString = this.contact.getCompany();
        if (AppUtils.isNotEmpty(this.contact.getDepartment()))
          if (AppUtils.isNotEmpty(orgString)) {
            orgString = orgString + ", " + this.contact.getDepartment();
          }
          else {
            orgString = this.contact.getDepartment();
          }
        if (AppUtils.isNotEmpty(orgString)) {
          this.organizationView.setText(orgString);
          this.organizationView.setVisibility(View.VISIBLE);
        }
        // Groups are added in the same order and with the same header labels as in buildEntries.
        if (AppUtils.isNotEmpty(this.contact.getCellNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_cell, null, (byte) 0));
          for (int i = 0; i < this.contact.getCellNumbers().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getCellNumbers().get(i), (byte) 0));
          }
        }
        if (AppUtils.isNotEmpty(this.contact.getHomeNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_home, null, (byte) 0));
          for (int i = 0; i < this.contact.getHomeNumbers().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getHomeNumbers().get(i), (byte) 0));
          }
        }
        if (AppUtils.isNotEmpty(this.contact.getWorkNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_work, null, (byte) 0));
          for (int i = 0; i < this.contact.getWorkNumbers().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getWorkNumbers().get(i), (byte) 0));
          }
        }
        if (AppUtils.isNotEmpty(this.contact.getMainNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_main, null, (byte) 0));
          for (int i = 0; i < this.contact.getMainNumbers().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getMainNumbers().get(i), (byte) 0));
          }
        }

        // custom entries are stored as "label ##number"
        if (AppUtils.isNotEmpty(this.contact.getCustomNumbers())) {
          String custom_title = null;
          String custom_number = "";
          for (int i = 0; i < this.contact.getCustomNumbers().size(); i++) {
            if (AppUtils.isNotEmpty((String)this.contact.getCustomNumbers().get(i)) && ((String)this.contact.getCustomNumbers().get(i)).contains(" ##")) {
              // The -1 limit keeps empty trailing parts, so "Office ##" yields header "Office" and
              // an empty number instead of a one-element array.
              String[] custom = ((String)this.contact.getCustomNumbers().get(i)).split(" ##", -1);
              custom_title = custom[0];
              custom_number = custom[1];
              this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, 0, custom_title, (byte) 0));
              this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, custom_number, (byte) 0));
            }
          }
        }

        if (AppUtils.isNotEmpty(this.contact.getCallbackNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_callback, null, (byte) 0));
          for (int i = 0; i < this.contact.getCallbackNumbers().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getCallbackNumbers().get(i), (byte) 0));
          }
        }
        if (AppUtils.isNotEmpty(this.contact.getFaxNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_fax, null, (byte) 0));
          for (int i = 0; i < this.contact.getFaxNumbers().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getFaxNumbers().get(i), (byte) 0));
          }
        }
        if (AppUtils.isNotEmpty(this.contact.getOtherNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_other, null, (byte) 0));
          for (int i = 0; i < this.contact.getOtherNumbers().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getOtherNumbers().get(i), (byte) 0));
          }
        }

        if (AppUtils.isNotEmpty(this.contact.getPagerNumbers())) {
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_pager, null, (byte) 0));
          for (int i = 0; i < this.contact.getPagerNumbers().size(); i++) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, (String)this.contact.getPagerNumbers().get(i), (byte) 0));
          }
        }
        // As in buildEntries, the "other" header is added here only when no other numbers were
        // listed.
        if (AppUtils.isNotEmpty(this.contact.getAdditionalNumber())) {
          if (AppUtils.isEmpty(this.contact.getOtherNumbers())) {
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, R.string.contact_card_tel_other, null, (byte) 0));
          }
          this.entries.add(new ContactCardEntry(this, ContactCardEntryType.TEL, 0, this.contact.getAdditionalNumber(), (byte) 0));
        }
        boolean rcsState = AppUtils.isRcsEnabled();
        if ((!rcsState) || (PresenceContactsListFragment.isChatAvailable(getActivity(), this.contact.getUserId())))
        {
          if (AppUtils.isNotEmpty(this.contact.getImAddresses())) {
            String imString;
            if (rcsState)
              imString = getString(R.string.start_chat);
            else {
              imString = getString(R.string.chat) + " / " + getString(R.string.contact_card_email_work);
            }
            this.entries.add(new ContactCardEntry(this, ContactCardEntryType.HEADER, 0, imString, (byte) 0));
            for (int i = 0; i < this.contact.getImAddresses().size(); i++) {
              this.entries.add(new ContactCardEntry(this, ContactCardEntryType.IM, 0, (String)this.contact.getImAddresses().get(i), (byte) 0));
            }
          }
        }
      }

      // The adapter and both listeners are attached only after entries is complete.
      this.adapter = new ContactCardAdapter(this, getActivity(), this.entries);
      this.listView.setAdapter(this.adapter);
      this.listView.setOnItemLongClickListener(this);
      this.listView.setOnItemClickListener(this);
    }
    return fragView;
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    // The position indexes entries directly; header rows reach the default branch and do nothing.
    ContactCardEntry entry = (ContactCardEntry)this.entries.get(position);
    switch (entry.type) {
    case TEL:
      callNumber(entry.value, false);
      break;
    case IM:
      startConversation(entry.value);
      break;
    case URL:
      String address = entry.value;
      if ((!address.startsWith("http://")) && (!address.startsWith("https://")))
        address = "http://" + address;
      // Uses a standard VIEW intent, so the system picks the app that opens the address.
      Intent gotoIntent = new Intent("android.intent.action.VIEW", Uri.parse(address));
      startActivity(gotoIntent);
      break;
    default:
      break;
    }
  }

  @Override
  public final boolean onItemLongClick(AdapterView parent, View view, int position, long id)
  {
    ContactCardEntry item = (ContactCardEntry)this.entries.get(position);
    // Only number rows react to a long tap, which sends an SMS. Returning true consumes the event,
    // so the regular click does not also fire.
    if (item != null && item.type == ContactCardEntryType.TEL)
    {
      callNumber(item.value, true);
      return true;
    }
    return false;
  }
}
