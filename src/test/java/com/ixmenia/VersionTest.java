/*
 * Checks that a newer version reported by the server opens an update dialog on HomeActivity
 * without delaying the screen, and that the dialog's button opens the app's store page.
 */
package com.ixmenia;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class VersionTest extends AppTest {

	@Test
	public void newerStoreVersionOpensTheUpdateDialogAndItsButtonTheStore() throws Exception {
		register("demo", "demo123");
		// The store's answer is held back until the home screen is up, which must not wait for it.
		final CountDownLatch held = new CountDownLatch(1);
		// Runs every AsyncTask on its own thread, which waits for the latch, or at most 5 seconds,
		// before running the task.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(final Runnable task) {
				new Thread(new Runnable() {
					public void run() {
						try {
							held.await(5, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
						}
						task.run();
					}
				}).start();
			}
		});
		// Raises the server's version above the app's; the finally block restores it for the other
		// tests.
		editServerData("version | 2.3", "version | 9.9");
		try {
			launch(new Intent(app, HomeActivity.class));
			// No dialog may appear while the version answer is still held back.
			assertNull(ShadowDialog.getLatestDialog());
			held.countDown();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowDialog.getLatestDialog() != null;
				}
			});
		} finally {
			editServerData("version | 9.9", "version | 2.3");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Please update mACCESS to version 9.9 now.", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.ixmenia", store.getDataString());
	}
}
