/*
 * Covers attendance on an account that uses projects. Until a project is chosen, the home label
 * shows a placeholder and the PIN button refuses with a toast. Choosing the first entry in
 * ProjectListActivity finishes that screen, later HomeActivity instances show the project name,
 * and the next PIN mark stores project id 11. When the server cannot be reached, projects saved
 * with update_projects are listed instead.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmenia.model.Project;

import in.arjsna.passcodeview.PassCodeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProjectTest extends AppTest {

	static String label(Activity home) {
		return ((TextView) home.findViewById(R.id.project_name)).getText().toString();
	}

	/**
	 * The list is filled asynchronously, so this polls until an adapter exists with exactly count
	 * rows.
	 */
	static void waitForList(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	@Test
	public void chosenProjectIsShownOnHomeAndCarriedByTheNextMark() throws Exception {
		register("sites", "sites123");
		forceSync();
		prefs.edit().putLong("FORCESYNCTIME", System.currentTimeMillis()).commit();
		Activity home = launch(new Intent(app, HomeActivity.class));
		assertEquals("Select Project", label(home));
		home.findViewById(R.id.pinbtn).performClick();
		assertEquals("Please Select Project", ShadowToast.getTextOfLatestToast());

		home.findViewById(R.id.layout_projectname).performClick();
		Activity projects = launch(nextStarted());
		ListView list = (ListView) projects.findViewById(R.id.list);
		waitForList(list, 2);
		// Clicks the first row, which the final assertion expects to be the project with id 11.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(projects.isFinishing());
		// A new HomeActivity instance is launched to read the stored choice.
		assertEquals("Main Building", label(launch(new Intent(app, HomeActivity.class))));

		Activity pin = launch(new Intent(app, PinActivity.class));
		((PassCodeView) pin.findViewById(R.id.pass_code_view)).setText("1234");
		launch(nextStarted());
		assertEquals(11, db.getAccessLogs().get(0).project_id);
	}

	@Test
	public void savedProjectsAreListedWhenTheServerCannotBeReached() throws Exception {
		register("sites", "sites123");
		Project saved = new Project();
		saved.id = 7;
		saved.name = "Depot";
		db.update_projects(Collections.singletonList(saved));
		// Points at an unreachable address so that the list falls back to the saved project.
		prefs.edit().putString("IP", "offline.example/attend").commit();
		Activity projects = launch(new Intent(app, ProjectListActivity.class));
		waitForToast("Network error, showing Offline Saved Projects");
		ListView list = (ListView) projects.findViewById(R.id.list);
		waitForList(list, 1);
		assertEquals("Depot", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
	}
}
