package com.jalreto.mcclient.gui.presence;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.events.PresenceMapper;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

final class PresenceStateAdapter extends ArrayAdapter {

	final RecentMessagesFragment fragment;

	PresenceStateAdapter(RecentMessagesFragment f, Context context, String[] items) {
		super(context, R.layout.list_item_icon, R.id.listItem, items);
		fragment = f;
	}

	@Override
	public final View getView(int position, View view, ViewGroup viewgroup) {
		if (view == null) {

			LayoutInflater vi = (LayoutInflater) fragment.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_icon, null);

			if (AppUtils.isLightTheme()) {
				view.setBackgroundColor(0);
			}
		}

		TextView text = (TextView) view.findViewById(R.id.listItem);

		// Bind the content
		text.setText((String) getItem(position));

		ImageView image = (ImageView) view.findViewById(R.id.listItemPresence);

		image.setImageResource(PresenceIcons
				.getIconForState(PresenceMapper.toSipState(position)));

		return view;
	}
}
