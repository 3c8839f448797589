/*
 * Binds a list of AboutItem entries to rows of one layout, each row holding a title and a summary
 * text view. Rows are recycled through a view holder stored as the row's tag. Each part of a row
 * is hidden when its item has no title resource or has an empty summary.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

import java.util.List;

final class AboutInfoAdapter extends ArrayAdapter {

	final AboutInfo owner;
	private final int layoutId;
	private final Context context;

	public AboutInfoAdapter(AboutInfo aboutInfo,
			Context currentActivity, List aboutItems) {
		super(currentActivity, R.layout.about_info_preferences, aboutItems);
		owner = aboutInfo;
		context = currentActivity;
		layoutId = R.layout.about_info_preferences;
	} 
	
	public final View getView(int position, View convertView, ViewGroup parent) { 
		View aboutItemLayout = convertView;
		AboutInfoViewHolder holder = null;
		
		// A row is inflated only when no recycled view is offered, and the holder goes into the
		// tag so later binds skip the view lookups.
		if ( aboutItemLayout == null ) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			aboutItemLayout = inflater.inflate(layoutId, null, true);

			holder = new AboutInfoViewHolder();
			holder.title = (TextView) aboutItemLayout.findViewById(R.id.aboutTitle);
			holder.summary = (TextView) aboutItemLayout.findViewById(R.id.aboutSummary);
			aboutItemLayout.setTag(holder);
		}
		else {
			holder = (AboutInfoViewHolder) aboutItemLayout.getTag();
		}

		AboutItem aboutItem = (AboutItem) getItem(position);
		if (aboutItem != null) {
			// A title id of zero or less means the item has no title, so the view is removed from
			// layout rather than left showing a recycled row's text.
			if (aboutItem.titleId > 0) {
				holder.title.setText(aboutItem.titleId);
				holder.title.setVisibility(View.VISIBLE);
				// Only the item at position 5 gets this: the resource string just set is read back
				// as plain text and passed through Html.fromHtml, so its markup renders instead of
				// showing literally.
				if (position == 5) {
					// Parse and format the HTML
		            holder.title.setText(Html.fromHtml(holder.title.getText().toString()));
		            }
			}
			else {
				holder.title.setVisibility(View.GONE);
			}
			if (AppUtils.isNotEmpty(aboutItem.summary)) {
				holder.summary.setText(aboutItem.summary);
				holder.summary.setVisibility(View.VISIBLE);
			}
			else {
				holder.summary.setVisibility(View.GONE);
			}
		}
		return aboutItemLayout;
	}
}
