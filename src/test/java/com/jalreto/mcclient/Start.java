/*
 * Single Robolectric test that drives Harness end to end and reports what a user would see. It
 * waits up to 15 s for registration, then waits one more second so delayed work can run. It then
 * prints the non-empty texts of the visible view tree and every posted notification's title and
 * text, and renders the decor view into a bitmap using native graphics. It asserts nothing: the
 * registration state is printed whether true or false, and the test fails only on an exception.
 */
package com.jalreto.mcclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalreto.mcclient.gui.MCClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the PBX stand-in on loopback, writes the settings that point
 * the client at it, launches MCClient from its launcher intent and plays Android's part for the
 * service it starts and binds; then prints the main screen's texts and the registration state and
 * saves a picture of the screen as target/start-screen.png. Run only by that command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Harness harness = new Harness();
		MCClient activity = harness.launchMain();
		harness.awaitRegistered(15000);
		// A condition that never holds turns pump into a plain one-second wait in real time.
		harness.pump(() -> false, 1000);

		View root = activity.getWindow().getDecorView();
		System.out.println("== main screen");
		printTexts(root);
		NotificationManager nm = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		System.out.println("== registered at the PBX: " + (harness.pbx.contact(Harness.USER) != null));

		// Needs a laid-out decor view; a width or height of zero would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist for the stream to open.
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screen saved as " + png.getAbsolutePath());
		harness.stop();
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
