package com.ixmenia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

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

		capture(verify, "IRIS-RAVI-19C2");
		assertEquals("Iris not matched, try again", ((TextView) verify.findViewById(R.id.iris_msg)).getText().toString());
		assertFalse(verify.isFinishing());
		assertEquals(0, db.getAccessLogs().size());

		capture(verify, "IRIS-ASHA-7F3A");
		assertIrisMark("E001");
	}
}
