/*
 * Tests the screen that lists marks not yet uploaded, along with its refresh button. mark()
 * inserts PIN marks straight into the database, optionally with an 8x8 photo encoded by
 * AttendHelper.encodeTobase64. A successful refresh sends photos and marks, empties the table and
 * the count, and leaves entries in the server's log and photo folder. Failing runs keep the
 * pending mark and report, in turn, an empty list, an upload failure, a corrupt image and no
 * network.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmenia.model.Access;
import com.ixmenia.utils.AttendHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.sql.Timestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UnsyncLogsTest extends AppTest {

	@Before
	public void registeredWithEmployees() throws Exception {
		register("demo", "demo123");
		forceSync();
	}

	/**
	 * An entry of 1 is listed as an entry and 0 as an exit.
	 */
	void mark(String empid, int entry, boolean photo) {
		Access a = new Access();
		a.empid = empid;
		a.time = new Timestamp(System.currentTimeMillis());
		a.mode = AttendHelper.PIN;
		a.entry = entry;
		if (photo) {
			a.photo = AttendHelper.encodeTobase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		}
		db.addAccessLog(a);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void refreshUploadsPhotosAndMarksAndEmptiesTheList() throws Exception {
		mark("E001", 1, true);
		mark("E002", 0, false);
		Activity logs = launch(new Intent(app, UnsyncLogsActivity.class));
		assertEquals("Total Unsynchronized logs : 2", text(logs, R.id.totallogs));
		ListView list = (ListView) logs.findViewById(R.id.logslist);
		// Row 1 is the second mark: E002 with entry 0.
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("Ravi Kumar( E002 )", ((TextView) row.findViewById(R.id.attendancemode)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.attendancedetail)).getText().toString().startsWith("Exit @ "));

		logs.findViewById(R.id.settings).performClick();
		waitForToast("Logs Synchronized Successfully");
		assertEquals(0, db.getAccessLogs().size());
		assertEquals("Total Unsynchronized logs : 0", text(logs, R.id.totallogs));
		// The server's log is expected to name this DeviceID with each uploaded employee.
		String server = new String(Files.readAllBytes(STUB.resolve("server.log")), "UTF-8");
		String device = prefs.getString("DeviceID", null);
		assertTrue(server.contains("mark device=" + device + " employee=E001"));
		assertTrue(server.contains("mark device=" + device + " employee=E002"));
		String[] photos = STUB.resolve("photos").toFile().list();
		boolean saved = false;
		// Passes when some saved photo file starts with E001_ and the server log names it as a
		// photo.
		for (String photo : photos) {
			saved |= photo.startsWith("E001_") && server.contains("photo=" + photo);
		}
		assertTrue(saved);
	}

	@Test
	public void refreshExplainsWhyNothingWasSent() throws Exception {
		Activity logs = launch(new Intent(app, UnsyncLogsActivity.class));
		logs.findViewById(R.id.settings).performClick();
		assertEquals("No Pending attendance logs for synchronization", ShadowToast.getTextOfLatestToast());

		mark("E001", 1, true);
		prefs.edit().putString("IP", "portal.example/nowhere").commit();
		logs.findViewById(R.id.settings).performClick();
		// The first failed upload and the next press on the same pending mark give different
		// messages, so their order matters.
		waitForToast("Image Upload Fail, try again");
		logs.findViewById(R.id.settings).performClick();
		waitForToast("Image Corrupted, try again to send logs without Images");
		assertEquals(1, db.getAccessLogs().size());

		// With no active network, the message is shown without any wait.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		logs.findViewById(R.id.settings).performClick();
		assertEquals("Please connect to internet to synchronize attendance logs", ShadowToast.getTextOfLatestToast());
	}
}
