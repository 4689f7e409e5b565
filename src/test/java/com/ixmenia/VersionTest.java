package com.ixmenia;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class VersionTest extends AppTest {

	@Test
	public void newerStoreVersionOpensTheUpdateDialogAndItsButtonTheStore() throws Exception {
		register("demo", "demo123");
		editServerData("version | 2.3", "version | 9.9");
		try {
			launch(new Intent(app, HomeActivity.class));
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
