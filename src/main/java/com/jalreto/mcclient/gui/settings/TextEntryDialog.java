/*
 * A preference dialog with one text field, an optional subtitle and bottom text, and an input type
 * chosen from TextInputType values. setupContent builds the content into the base class's
 * dialogBuilder during construction. getEnteredValue reads the field's current text.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.preference.Preference;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;

public final class TextEntryDialog extends PreferenceDialogBase {

	private static final int SUBTITLE_ID = R.id.dialogSubtitle;
	private static final int BOTTOM_TEXT_ID = R.id.dialogTextBottom;
	private static final int EDIT_TEXT_ID = R.id.dialogEditText;
	/**
	 * Passed as sub or text to leave that view as the layout defines it.
	 */
	public static final int NO_VALUE = -1;
	// Tag used to specify the requesting dialog
	private String dialogTag = "TextEntryDialog";

	private View contentView;
	private String initialText;
	private EditText editText;
	
	private void setupContent(Context context, int layoutId,
			int sub, int text, String initText, TextInputType[] inputs) {
		// Parse the UI elements
		contentView = LayoutInflater.from(context).inflate(layoutId, null);
		dialogBuilder.setView(contentView);
		if (sub != NO_VALUE) {
			TextView subTv = (TextView) contentView.findViewById(SUBTITLE_ID);
			subTv.setText(sub);
			subTv.setVisibility(View.VISIBLE);
		}
		if (text != NO_VALUE) {
			TextView tv = (TextView) contentView.findViewById(BOTTOM_TEXT_ID);
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
		}
		
		// Set the text entry field
		initialText = initText; 
		editText = (EditText) contentView.findViewById(EDIT_TEXT_ID);
		editText.setText(initialText);
		// Each setInputType call replaces the one before, so the last listed type wins: {PASSWORD,
		// PHONE_NUMBER} ends with a phone keypad. A null or empty array keeps the layout's input
		// type.
		if (inputs != null && inputs.length > 0) {
			for (int i=0; i < inputs.length; i++) {
				switch(inputs[i]) {
				case PASSWORD:
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					break;
				case PHONE_NUMBER:
					// Only dialer keys are enabled
					editText.setInputType(InputType.TYPE_CLASS_PHONE);
					break;
				// The decimal flag allows values such as 2.5; with no signed flag, no minus sign
				// is offered.
				case POSITIVE_NUMBER:
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;
				}
			}
		}
	}
	
	private void setDialogTag(String tag) {
		dialogTag = tag;
	}
	
	private String getDialogTag() {
		return dialogTag;
	}

	/**
	 * The base constructor runs before setupContent, which then adds the content view to
	 * dialogBuilder.
	 */
	private TextEntryDialog(Context context,
			Preference pref, int layoutId,
			int title, int sub, int text, String initialText, TextInputType[] inputTypes) {
		super(context, pref, title);
		setupContent(context, layoutId, sub, text, initialText, inputTypes);
	}
	
 	@Override
 	public final String getEnteredValue() {
		// Returns whatever the field holds now, which is the initial text if the user made no
		// edit.
		return editText.getText().toString();
	}
}
