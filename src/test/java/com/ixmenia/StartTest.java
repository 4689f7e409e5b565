/*
 * Runs a cold start from the launcher intent: the splash sequence is expected to end on
 * LoginActivity, the bundled database to appear, and default preferences to be written. A second
 * launch sets DBUPDATED1 and leaves the access log empty.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

	@Test
	public void firstStartCopiesDatabaseOpensHomeThenLoginAndNextStartUpdatesOnce() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.ixmenia");
		Activity splash = launch(launcher);
		Activity last = host.AppHost.follow(splash, 3500, false);
		assertTrue(last instanceof LoginActivity);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db.checkDataBase();
			}
		});
		assertEquals("portal.example/attend", prefs.getString("IP", null));
		assertTrue(prefs.getBoolean("CAMPIC", false));
		// DBUPDATED1 is still false after the first start, and only the second launch sets it.
		assertFalse(prefs.getBoolean("DBUPDATED1", false));

		launch(launcher);
		assertTrue(prefs.getBoolean("DBUPDATED1", false));
		assertEquals(0, db.getAccessLogs().size());
	}
}
