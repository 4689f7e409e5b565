/*
 * Exercises the iris attendance modes chosen by preferences. Each test starts registered and
 * synced, with a fresh FORCESYNCTIME and ISIRIS on. The iris button then leads straight to capture
 * (IRIS1N), to a PIN first (IRIS11PIN), or to a QR scan or card tap (IRIS11QR, IRIS11NFC) that
 * picks the employee whose iris is verified. A matching capture stores a mark with the IRIS mode,
 * a mismatch keeps the verify screen open with no mark, and unplugging the USB reader posts a
 * notification.
 */
package com.ixmenia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.iritech.driver.IrisReader;
import com.ixmenia.model.Access;
import com.ixmenia.utils.AttendHelper;

import in.arjsna.passcodeview.PassCodeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class IrisTest extends AppTest {

	@Before
	public void registeredWithIris() throws Exception {
		register("demo", "demo123");
		forceSync();
		prefs.edit().putLong("FORCESYNCTIME", System.currentTimeMillis()).putBoolean("ISIRIS", true).commit();
	}

	/** Presents the iris to the reader and captures it on the verify screen. */
	static void capture(Activity verify, String template) {
		IrisReader.present(template);
		verify.findViewById(R.id.capture).performClick();
	}

	/**
	 * Launches the screen that the verify step moved on to, then expects the oldest stored mark to
	 * be this employee's iris mark.
	 */
	void assertIrisMark(String empid) throws Exception {
		launch(nextStarted());
		Access mark = db.getAccessLogs().get(0);
		assertEquals(empid, mark.empid);
		assertEquals(AttendHelper.IRIS, mark.mode);
	}

	@Test
	public void irisAloneFindsTheEmployee() throws Exception {
		prefs.edit().putBoolean("IRIS1N", true).commit();
		Activity home = launch(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.irisbtn).performClick();
		capture(launch(nextStarted()), "IRIS-RAVI-19C2");
		assertIrisMark("E002");

		// The detach broadcast is delivered on the main looper, so the looper is idled before the
		// notification list is read.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotification shown = shadowOf(shadowOf(manager).getAllNotifications().get(0));
		assertEquals("IriShield is disconnected.", shown.getContentText());
	}

	@Test
	public void pinThenIrisVerifiesThatEmployeeOnly() throws Exception {
		prefs.edit().putBoolean("IRIS1N", false).putBoolean("IRIS11PIN", true).commit();
		Activity home = launch(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.irisbtn).performClick();
		Activity pin = launch(nextStarted());
		((PassCodeView) pin.findViewById(R.id.pass_code_view)).setText("1234");
		Activity verify = launch(nextStarted());

		// This template identified E002 in the 1:N test, so here it must fail against E001, the
		// employee chosen by the PIN.
		capture(verify, "IRIS-RAVI-19C2");
		assertEquals("Iris not matched, try again", ((TextView) verify.findViewById(R.id.iris_msg)).getText().toString());
		assertFalse(verify.isFinishing());
		assertEquals(0, db.getAccessLogs().size());

		capture(verify, "IRIS-ASHA-7F3A");
		assertIrisMark("E001");
	}

	Intent next(Class<?> screen) {
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void qrOrCardChosenForIrisServesOneMarkThenScansAndTapsGoToTheReader() throws Exception {
		prefs.edit().putBoolean("IRIS1N", false).putBoolean("IRIS11QR", true).putBoolean("ISNFC", true).commit();
		HomeActivity home = (HomeActivity) launch(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.irisbtn).performClick();
		// Consumes the scanner launch that the button started, so next() below sees the screen
		// started by the scan result.
		nextStarted();
		Intent scan = new Intent().putExtra(Intents.Scan.RESULT, "E001");
		// Hands the scan result straight to HomeActivity, as if the scanner had returned it.
		home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
		assertEquals("E001", next(IrisCaptureVerifyActivity.class).getStringExtra("USERID"));
		// The same scan a second time opens ReaderActivity instead of the iris check.
		home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
		next(ReaderActivity.class);

		prefs.edit().putBoolean("IRIS11QR", false).putBoolean("IRIS11NFC", true).commit();
		home.findViewById(R.id.irisbtn).performClick();
		// A mock tag with a four-byte id and no technologies, which the test expects to map to
		// E001.
		Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, new int[0], new Bundle[0], 0);
		Intent tap = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
		home.onNewIntent(tap);
		assertEquals("E001", next(IrisCaptureVerifyActivity.class).getStringExtra("USERID"));
		home.onNewIntent(tap);
		next(ReaderActivity.class);
	}
}
