/*
 * Checks how the device's employee table is kept in step with the server. After register(),
 * opening HomeActivity is expected to show the device name, show the PIN button but not the QR or
 * iris ones, request coarse location, and force-sync the employees, stamping FORCESYNCTIME. With
 * an unknown DeviceID the sync is refused and the stamp stays 0. A direct SyncEmployees call
 * against an unreachable address returns null. Once fired, the recurring alarm both sends pending
 * local employee changes and applies edits made to the server data.
 */
package com.ixmenia;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmployeeSyncTest extends AppTest {

	@Test
	public void homeShowsDeviceAndModesAsksForLocationAndForceSyncsTheServersEmployees() throws Exception {
		register("demo", "demo123");
		Activity home = launch(new Intent(app, HomeActivity.class));
		assertEquals("Gate", ((TextView) home.findViewById(R.id.dvcname)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.pinbtn).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.qrbtn).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.irisbtn).getVisibility());
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
				shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
		waitForToast("Force Synchronization of database has completed, try now attendance");
		assertTrue(prefs.getLong("FORCESYNCTIME", 0) > 0);
		assertEquals("Asha Rao", db.get_employee_compid("E001").name);
		assertEquals("E002", db.get_compid_employee_tagid("04D4E5F6"));
	}

	@Test
	public void refusedForceSyncLeavesTheTimeUnset() throws Exception {
		register("demo", "demo123");
		// Overrides the DeviceID that register() stored, so the server does not recognise this
		// device.
		prefs.edit().putString("DeviceID", "999").commit();
		launch(new Intent(app, HomeActivity.class));
		waitForToast("Force Synchronization of database has not started, server down or this device not connected to server. Please connect and force sync again by marking attendance");
		assertEquals(0, prefs.getLong("FORCESYNCTIME", 0));
		// Looking up an absent employee yields an object with a null name rather than null, so
		// this shows that no employees were stored.
		assertEquals(null, db.get_employee_compid("E001").name);
	}

	@Test
	public void employeeListThatTheServerDoesNotAnswerIsNoSuccess() throws Exception {
		register("demo", "demo123");
		prefs.edit().putString("IP", "portal.example/nowhere").commit();
		assertNull(new SyncEmployees(null, app).doInBackground());
	}

	@Test
	public void recurringAlarmSendsLocalChangesAndAppliesTheServersChanges() throws Exception {
		register("demo", "demo123");
		forceSync();
		// A serverstatus of 0 flags E001 as changed locally, which gives the alarm one employee to
		// upload.
		db.getWritableDatabase().execSQL("UPDATE employee SET serverstatus = 0 WHERE empcompid = 'E001'");
		// TIMER is in seconds: 60 becomes the 60000 ms repeat interval asserted below.
		prefs.edit().putInt("TIMER", 60).commit();
		new com.ixmenia.utils.AttendHelper(app).setEmployeeRecurringAlarm(prefs, true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());

		// Changes E002's value on the server so that the download can be detected; the finally
		// block swaps it back for the other tests.
		editServerData("| 5678 |", "| 8765 |");
		try {
			alarms.peekNextScheduledAlarm().operation.send();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "E002".equals(db.get_compid_employee_pin("8765"));
				}
			});
			// With no rows left at serverstatus 0, E001's change was sent and marked as synced.
			assertEquals(0, db.getSyncEmployee().size());
		} finally {
			editServerData("| 8765 |", "| 5678 |");
		}
	}
}
