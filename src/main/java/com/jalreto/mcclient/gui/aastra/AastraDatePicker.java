/*
 * Activity that only hosts a DatePickerDialog preset to today. The chosen date becomes a
 * four-digit string sent through SipService.makeCall. Dismissing the dialog, after a choice or by
 * cancelling, finishes the activity.
 */
package com.jalreto.mcclient.gui.aastra;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import com.jalreto.mcclient.service.SipService;

import java.util.Calendar;

/**
 * Asks for the date of a feature whose call the features menu has already placed, and completes
 * it with the date as DDMM (format 2) or MMDD (format 1), the way the dialer completes a number.
 */
public class AastraDatePicker extends Activity implements DatePickerDialog.OnDateSetListener,
		DialogInterface.OnDismissListener {

	static final String EXTRA_FORMAT = "com.jalreto.mcclient.AastraDatePicker.Format";

	private int format;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any value other than 2, including a missing extra, gives the month-first order.
		format = getIntent().getIntExtra(EXTRA_FORMAT, 1);
		Calendar now = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(this, this, now.get(Calendar.YEAR),
				now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months start at 0, so March arrives as 2 and becomes "03".
		String mm = twoDigits(month + 1);
		String dd = twoDigits(day);
		// For example, 5 March gives "0503" with format 2 and "0305" otherwise.
		SipService.getInstance().makeCall(format == 2 ? dd + mm : mm + dd);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	static String twoDigits(int value) {
		// Pads values below 10 with one zero: 7 gives "07", and 12 stays "12".
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
