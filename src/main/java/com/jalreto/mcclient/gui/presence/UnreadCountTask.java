package com.jalreto.mcclient.gui.presence;

import android.view.View;

import com.jalreto.mcclient.gui.R;

final class UnreadCountTask implements Runnable {

	final RecentMessagesFragment fragment;
	final int unreadCount;

	UnreadCountTask(RecentMessagesFragment f, int unreadCount) {
		fragment = f;
		this.unreadCount = unreadCount;
	}

	@Override
	public final void run() {
		if (unreadCount > 1) {
			fragment.unreadText.setText(unreadCount
					+ " "
					+ fragment.getActivity().getResources()
							.getString(R.string.unread_messages));
			fragment.unreadText.setVisibility(View.VISIBLE);
			fragment.unreadBar.setVisibility(View.VISIBLE);
		} else {
			if (unreadCount == 1) {
				fragment.unreadText.setText(unreadCount
						+ " "
						+ fragment.getActivity().getResources()
								.getString(R.string.unread_message));
				fragment.unreadText.setVisibility(View.VISIBLE);
				fragment.unreadBar.setVisibility(View.VISIBLE);
			} else {
				fragment.unreadText.setVisibility(View.GONE);
				fragment.unreadBar.setVisibility(View.GONE);
			}
		}
	}
}
