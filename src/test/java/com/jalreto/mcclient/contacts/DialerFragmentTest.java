/*
 * Checks the dialer page of the main screen, registered over Wi-Fi before each test. It checks
 * that typed digits appear formatted with one tone each and that a long press on delete clears
 * them. It also checks that Dial sends the bare digits to the PBX and that, once that call ends,
 * Dial on an empty field fills in the last dialled number again.
 */
package com.jalreto.mcclient.contacts;

import android.widget.EditText;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.calllog.CallHistoryRegistry;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.pbx.PbxCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The dialer page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {
	private Harness harness;
	private MCClient main;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		harness.useWifi(); // VoIP calls go over Wi-Fi (VoIP over 3G is off)
		main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private void press(int... keys) {
		for (int key : keys) {
			main.findViewById(key).performClick();
		}
	}

	/** Typed digits shown formatted with a tone each; Dial calls; long delete clears; empty Dial redials. */
	@Test
	public void keypadDialsAndRedials() throws Exception {
		EditText digits = (EditText) main.findViewById(R.id.digits);
		press(R.id.five, R.id.five, R.id.five, R.id.one, R.id.two, R.id.three, R.id.four);
		// The field shows the digits with a hyphen, and each key plays the tone type equal to its
		// digit.
		assertEquals("555-1234", digits.getText().toString());
		List<Integer> tones = new ArrayList<>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.add(tone.type());
		}
		assertEquals(List.of(5, 5, 5, 1, 2, 3, 4), tones);

		main.findViewById(R.id.deleteButton).performLongClick();
		assertEquals("", digits.getText().toString());

		press(R.id.five, R.id.five, R.id.five, R.id.one, R.id.two, R.id.three, R.id.four, R.id.dialButton);
		assertTrue(harness.pump(() -> !harness.pbx.calls().isEmpty(), 15000));
		PbxCall call = harness.pbx.calls().get(0);
		// The PBX receives the digits without the display formatting.
		assertEquals("5551234", call.number);
		assertTrue(harness.pump(() -> "answered".equals(call.state()), 15000));
		call.hangUp();
		// The last dialled number is recorded after the call ends, hence the wait before
		// redialling.
		assertTrue(harness.pump(() -> CallHistoryRegistry.getLastDialedNumber(main) != null, 15000));

		press(R.id.dialButton);
		// Dial on an empty field fills in the last dialled number, formatted, and the test expects
		// no call to be placed at this point.
		assertEquals("555-1234", digits.getText().toString());
	}
}
