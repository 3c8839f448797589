/*
 * Time counterpart of AastraDatePicker. A 24-hour TimePickerDialog preset to now sends the chosen
 * time as four digits through SipService.makeCall, and dismissing it finishes the activity.
 */
package com.jalreto.mcclient.gui.aastra;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import com.jalreto.mcclient.service.SipService;

import java.util.Calendar;

/**
 * Asks for the time of a feature whose call the features menu has already placed, and completes
 * it with the time as HHMM (format 1) or MMHH (format 2), the way the dialer completes a number.
 */
public class AastraTimePicker extends Activity implements TimePickerDialog.OnTimeSetListener,
		DialogInterface.OnDismissListener {

	static final String EXTRA_FORMAT = "com.jalreto.mcclient.AastraTimePicker.Format";

	private int format;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra means format 1, hours first.
		format = getIntent().getIntExtra(EXTRA_FORMAT, 1);
		Calendar now = Calendar.getInstance();
		TimePickerDialog dialog = new TimePickerDialog(this, this, now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), true);
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		String hh = AastraDatePicker.twoDigits(hour);
		String mm = AastraDatePicker.twoDigits(minute);
		// For example, 9:05 gives "0905" with format 1 and "0509" with format 2.
		SipService.getInstance().makeCall(format == 2 ? mm + hh : hh + mm);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
