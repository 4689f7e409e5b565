/*
 * Checks that each attendance mode stores a mark in the access log for the right employee. Setup
 * registers, force-syncs and stamps FORCESYNCTIME with the current time. pin() types a code into
 * PinActivity and launches the screen it starts, where the name and the Entry or Exit text are
 * read. QR results and NFC tags are fed to HomeActivity directly, and the NFC path also takes a
 * camera photo. An unknown PIN or an inactive employee shows a message and records nothing.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.ixmenia.model.Access;
import com.ixmenia.utils.AttendHelper;

import in.arjsna.passcodeview.PassCodeView;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarkTest extends AppTest {

	@Before
	public void registeredWithEmployees() throws Exception {
		register("demo", "demo123");
		forceSync();
		prefs.edit().putLong("FORCESYNCTIME", System.currentTimeMillis()).commit();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types the PIN into PinActivity and opens the screen it goes on to. */
	Activity pin(String pin) throws Exception {
		Activity pinActivity = launch(new Intent(app, PinActivity.class));
		((PassCodeView) pinActivity.findViewById(R.id.pass_code_view)).setText(pin);
		return launch(nextStarted());
	}

	@Test
	public void pinMarksEntryThenExit() throws Exception {
		Activity reader = pin("1234");
		assertEquals("Asha Rao", text(reader, R.id.empname));
		assertTrue(text(reader, R.id.attendance).startsWith("Entry @ "));
		reader = pin("1234");
		assertTrue(text(reader, R.id.attendance).startsWith("Exit @ "));

		List<Access> logs = db.getAccessLogs();
		assertEquals(2, logs.size());
		assertEquals("E001", logs.get(0).empid);
		assertEquals(AttendHelper.PIN, logs.get(0).mode);
		// The first mark for E001 is an entry (1) and the second an exit (0), and the list is
		// ordered oldest first.
		assertEquals(1, logs.get(0).entry);
		assertEquals(0, logs.get(1).entry);
	}

	@Test
	public void qrScanFromHomeMarksTheCodesEmployee() throws Exception {
		prefs.edit().putBoolean("ISQR", true).commit();
		HomeActivity home = (HomeActivity) launch(new Intent(app, HomeActivity.class));
		// With ISQR on, the home pager holds two pages.
		assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter().getCount());
		home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra(Intents.Scan.RESULT, "E002"));
		Activity reader = launch(nextStarted());
		assertEquals("Ravi Kumar", text(reader, R.id.empname));
		assertEquals(AttendHelper.QR, db.getAccessLogs().get(0).mode);
	}

	@Test
	public void nfcTagOnHomeMarksTheCardsEmployeeWithAPhoto() throws Exception {
		prefs.edit().putBoolean("ISNFC", true).putBoolean("CAMPIC", true).commit();
		// Declares the NFC feature so that NfcAdapter.getDefaultAdapter returns an adapter for the
		// foreground dispatch check below.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		HomeActivity home = (HomeActivity) launch(new Intent(app, HomeActivity.class));
		assertEquals(home, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
		Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, new int[0], new Bundle[0], 0);
		home.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		Activity reader = launch(nextStarted());
		// With CAMPIC on, the reader screen starts a camera for a result, and an 8x8 bitmap is
		// returned to it in the data extra.
		Intent camera = shadowOf(reader).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(reader).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		assertEquals("Asha Rao", text(reader, R.id.empname));
		Access mark = db.getAccessLogs().get(0);
		assertEquals(AttendHelper.NFC, mark.mode);
		assertNotNull(mark.photo);
	}

	@Test
	public void unknownPinOrInactiveEmployeeRecordsNothing() throws Exception {
		// 0000 matches no employee, while 4321 is expected to belong to an inactive one.
		assertEquals("Invalid PIN", text(pin("0000"), R.id.empname));
		assertEquals("Employee not active", text(pin("4321"), R.id.attendance));
		assertEquals(0, db.getAccessLogs().size());
		// The reader screens opened by the failed attempts start nothing further.
		assertNull(nextStarted());
	}
}
