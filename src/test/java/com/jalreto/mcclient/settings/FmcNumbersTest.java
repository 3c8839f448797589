package com.jalreto.mcclient.settings;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.ExceptionNumbers;
import com.jalreto.mcclient.gui.settings.FMCNumberSettings;
import com.jalreto.mcclient.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The enterprise numbers screen and its exception list, as the next calls use them. */
@RunWith(RobolectricTestRunner.class)
public class FmcNumbersTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The GSM number the client next asks Android to dial (ACTION_CALL). */
	private String nextGsmCall() {
		String[] number = new String[1];
		harness.pump(() -> {
			for (Intent next; number[0] == null && (next = shadowOf(harness.app).getNextStartedActivity()) != null; ) {
				if (Intent.ACTION_CALL.equals(next.getAction())) {
					number[0] = next.getData().toString();
				}
			}
			return number[0] != null;
		}, 15000);
		return number[0];
	}

	@Test
	public void callThroughNumberAndExceptionNumberUsedByTheNextCalls() {
		SipService service = harness.startService();
		FMCNumberSettings screen = Robolectric.buildActivity(FMCNumberSettings.class).setup().get();
		PreferenceInput.type(screen, "call_through_number", "0711");
		PreferenceInput.tap(screen, "exception_numbers");
		Intent next = shadowOf(harness.app).getNextStartedActivity();
		ExceptionNumbers exceptions = Robolectric.buildActivity(ExceptionNumbers.class, next).setup().get();
		((EditText) exceptions.findViewById(R.id.EditText01)).setText("0800-123");
		exceptions.findViewById(R.id.Button01).performClick();
		assertEquals(1, ((ListView) exceptions.findViewById(R.id.list)).getAdapter().getCount());

		// not registered: an ordinary number goes through the PBX's call-through number
		service.makeCall("0301234567");
		assertEquals("tel:0711,0301234567", nextGsmCall());
		// an exception number, typed with a hyphen, is dialled straight over GSM
		service.makeCall("0800123");
		assertEquals("tel:0800123", nextGsmCall());
	}
}
