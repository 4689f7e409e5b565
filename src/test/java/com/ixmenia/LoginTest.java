/*
 * Drives LoginActivity against the server named by the IP preference. A new device must pass local
 * checks (device name, at least one attendance mode, credentials) before anything is sent. A
 * successful registration stores DeviceID, Token and the chosen modes and opens AdminMenuActivity;
 * from there the iris setting screen saves a mode and opens HomeActivity. An already registered
 * device moves on at once with its stored token, a password login replaces that token, and a wrong
 * password shows the server's message and clears the token.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

	Activity login() throws Exception {
		// Written before launch so the screen finds the server address already in place.
		prefs.edit().putString("IP", "portal.example/attend").commit();
		return launch(new Intent(app, LoginActivity.class));
	}

	void fill(Activity login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	@Test
	public void registrationWithIrisGoesThroughAdminMenuAndIrisSettingToHome() throws Exception {
		Activity login = login();
		fill(login, R.id.usenm, "demo");
		fill(login, R.id.pwd, "demo123");
		fill(login, R.id.dvcnm, "Front Gate");
		fill(login, R.id.dvcloc, "Lobby");
		((CheckBox) login.findViewById(R.id.nfchk)).setChecked(true);
		((CheckBox) login.findViewById(R.id.irischk)).setChecked(true);
		login.findViewById(R.id.subbtn).performClick();

		Intent next = waitForNextScreen();
		assertEquals(AdminMenuActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(prefs.getString("DeviceID", null));
		assertNotNull(prefs.getString("Token", null));
		assertEquals("Front Gate", prefs.getString("DEVICENAME", null));
		assertTrue(prefs.getBoolean("ISNFC", false));
		// The default of true makes this check fail unless false was actually stored; the IRIS1N
		// check below uses the same trick.
		assertFalse(prefs.getBoolean("ISPROJECT", true));

		Activity menu = launch(next);
		menu.findViewById(R.id.iris_setting_btn).performClick();
		Activity setting = launch(nextStarted());
		setting.findViewById(R.id.iris11pin).performClick();
		setting.findViewById(R.id.save).performClick();
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(prefs.getBoolean("IRIS11PIN", false));
		assertFalse(prefs.getBoolean("IRIS1N", true));
	}

	@Test
	public void registeredDeviceLogsInWithStoredTokenAtOnceOrWithPassword() throws Exception {
		register("demo", "demo123");
		String token = prefs.getString("Token", null);
		login();
		// A registered device skips the form: the next screen starts without any submit, and the
		// stored token is reused.
		assertEquals(IrisSettingActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
		assertEquals(token, prefs.getString("Token", null));

		Activity login = login();
		// This screen also moves on at once, and the wait consumes that start so that the next
		// wait sees the screen opened by the password submit.
		waitForNextScreen();
		fill(login, R.id.usenm, "demo");
		fill(login, R.id.pwd, "demo123");
		login.findViewById(R.id.subbtn).performClick();
		waitForNextScreen();
		assertFalse(token.equals(prefs.getString("Token", null)));
	}

	@Test
	public void registrationChecksNameAndModesBeforeSending() throws Exception {
		Activity login = login();
		fill(login, R.id.usenm, "demo");
		fill(login, R.id.pwd, "demo123");
		login.findViewById(R.id.subbtn).performClick();
		// Read right after the click with no wait, so these checks run on the click itself; each
		// fix below exposes the next message.
		assertEquals("Please input valid Device Name", ShadowToast.getTextOfLatestToast());

		// Filling in the name lets the mode check run, and with PIN unchecked no attendance mode
		// is left selected.
		fill(login, R.id.dvcnm, "Front Gate");
		((CheckBox) login.findViewById(R.id.pinchk)).setChecked(false);
		login.findViewById(R.id.subbtn).performClick();
		assertEquals("Please select atleast one Attendance Mode", ShadowToast.getTextOfLatestToast());

		fill(login, R.id.pwd, "");
		login.findViewById(R.id.subbtn).performClick();
		assertEquals("Invalid Username and Password", ShadowToast.getTextOfLatestToast());
		// Nothing was started and no DeviceID was stored, so the failed checks never reached
		// registration.
		assertNull(nextStarted());
		assertNull(prefs.getString("DeviceID", null));
	}

	@Test
	public void wrongPasswordIsShownAndClearsTheToken() throws Exception {
		prefs.edit().putString("Token", "old").commit();
		final Activity login = login();
		fill(login, R.id.usenm, "demo");
		fill(login, R.id.pwd, "wrong");
		fill(login, R.id.dvcnm, "Front Gate");
		login.findViewById(R.id.subbtn).performClick();
		// The server's answer arrives asynchronously, so the test waits until the title text is
		// filled in.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) login.findViewById(R.id.logintitle)).getText().length() > 0;
			}
		});
		assertEquals("Login Failed, invalid password", ((TextView) login.findViewById(R.id.logintitle)).getText().toString());
		assertNull(prefs.getString("Token", null));
		assertNull(prefs.getString("DeviceID", null));
	}
}
