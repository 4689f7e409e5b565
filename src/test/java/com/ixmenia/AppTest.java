package com.ixmenia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixmenia.model.Login;
import com.ixmenia.utils.DataBaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the app, its preferences and database, and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String SERVER = "https://portal.example/attend";
	static final Path STUB = Paths.get(System.getProperty("stub.dir", "stubs/server/work"));

	Application app;
	SharedPreferences prefs;
	DataBaseHelper db;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		db = DataBaseHelper.getInstance(app);
	}

	/** A device registered with the server stand-in, with the shipped database in place. */
	void register(String user, String password) throws Exception {
		db.createDataBase();
		Login login = new AsyncLogin(null, app).doInBackground(new MyLoginParams(SERVER + "/admin/users/xmllogin.xml",
				"username=" + user + "&password=" + password + "&deviceid=0&dvcname=Gate", new Login()));
		prefs.edit().putString("IP", "portal.example/attend").putString("DeviceID", login.deviceid)
				.putString("Token", login.token).putBoolean("ISPROJECT", login.isproject)
				.putString("DEVICENAME", "Gate").putBoolean("ISPIN", true).commit();
	}

	/** The server's employees in the local database, as the daily force sync puts them. */
	void forceSync() {
		new AsyncForceSync(null, app).doInBackground(new MyForceSyncParams(SERVER + "/admin/users/xmlforcesync.xml",
				"deviceid=" + prefs.getString("DeviceID", null), true));
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The next screen the app opens, waited for. */
	Intent waitForNextScreen() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (next[0] == null) {
					next[0] = nextStarted();
				}
				return next[0] != null;
			}
		});
		return next[0];
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	static Activity launch(Intent intent) throws Exception {
		return host.AppHost.launch(intent);
	}

	/** Replaces text in the server stand-in's data file, which it reads again on its next request. */
	static void editServerData(String from, String to) throws Exception {
		Path data = STUB.resolve("data.txt");
		String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
		assertTrue(text.contains(from));
		Files.write(data, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
