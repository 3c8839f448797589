package com.jalreto.mcclient.gui.presence;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.events.PresenceMapper;

final class PresenceRefreshTask implements Runnable{

	final RecentMessagesFragment fragment;
	final int state;

	PresenceRefreshTask(RecentMessagesFragment f, int state) {
		fragment = f;
		this.state = state;
	}

	@Override
	public final void run() {
		// Bind the presence state of this account
    	String presText = PresenceMapper.getStateText(fragment.getActivity(), state);
    	fragment.stateText.setText(presText);

    	// The presence icon
    	fragment.stateIcon.setImageResource(PresenceIcons.getIconForState(state));     	

		// Refresh the list
		try {
			String localUri = ClientSettings.getSipUsername(fragment.getActivity()) + 
							  "@" + ClientSettings.getSipServerHost();
			Contact local = ContactsHandler.findContact(localUri);
			fragment.adapter.onContactChanged(local);
			fragment.adapter.notifyDataSetChanged();
		} catch(Exception e) {
			fragment.adapter.notifyDataSetInvalidated();
		}
	}
}
