/*
 * Checks the helper classes with fixed inputs and expected outputs, with each test independent.
 * The NFC and reader helpers turn bytes into hex, commands and card types, and filter repeated
 * tags by a stored UID and time. AES must decrypt what it encrypts. AttendHelper builds the XML
 * sent to the server and formats dates.
 */
package com.ixmenia.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixmenia.model.Access;
import com.ixmenia.model.Employee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void nfcHexAndApdus() {
		NFCFunctions nfc = new NFCFunctions();
		// Each byte becomes two uppercase hex digits, and hexStringToByteArray reverses this.
		assertEquals("04A1FF", nfc.bytesToHex(new byte[]{0x04, (byte) 0xA1, (byte) 0xFF}));
		assertArrayEquals(new byte[]{0x04, (byte) 0xA1, (byte) 0xFF}, NFCFunctions.hexStringToByteArray("04A1FF"));
		byte[] select = nfc.createSelectAidApdu(NFCFunctions.AID_ANDROID);
		// The APDU is 13 bytes: index 4 holds 7, the AID length, the AID starts at index 5, and a
		// trailing 0 ends it (5 + 7 + 1).
		assertEquals(13, select.length);
		assertEquals(7, select[4]);
		assertEquals((byte) 0xF0, select[5]);
		assertEquals(0, select[12]);
		// getUID drops the byte at index 3 of an eight-byte response.
		assertArrayEquals(new byte[]{0, 1, 2, 4, 5, 6, 7}, nfc.getUID(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("UID", "04A1").putLong("UIDTIME", System.currentTimeMillis()).commit();
		// A UID equal to the stored one within the time window is refused and a different one
		// passes; the same UID passes again once its stored time is 5 s old.
		assertFalse(nfc.uid_check("04A1".getBytes(), prefs));
		assertTrue(nfc.uid_check("04A2".getBytes(), prefs));
		prefs.edit().putLong("UIDTIME", System.currentTimeMillis() - 5000).commit();
		assertTrue(nfc.uid_check("04A1".getBytes(), prefs));

		ACSCommands acs = new ACSCommands();
		// A read of block 4 for 16 bytes is FF B0 00 followed by the block number and the length.
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xB0, 0, 4, 16}, acs.read_command(ACSCommands.ISO_14443_3_PROTO, new byte[]{4, 16}));
		byte[] atr = new byte[15];
		atr[1] = 0x0F;
		atr[14] = 0x01;
		assertEquals(acs.Mifare_1k, acs.getDetectedCardType(atr));
		assertEquals(acs.NFC_HCE, acs.getDetectedCardType(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01}));

		CardStatus status = new CardStatus();
		status.setState(status.APDU_FILE_SELECT);
		// 13 is not accepted as a state, so the earlier state stays.
		status.setState(13);
		assertEquals(status.APDU_FILE_SELECT, status.getState());
	}

	@Test
	public void aesDecryptsWhatItEncrypts() throws Exception {
		// The ciphertext must differ from the plaintext and decrypt back to it under the same
		// keygen key.
		byte[] key = new AESCrypto().keygen("seed");
		byte[] secret = AESCrypto.encrypt(key, "1234".getBytes());
		assertFalse(Arrays.equals("1234".getBytes(), secret));
		assertEquals("1234", new String(AESCrypto.decrypt(key, secret)));
	}

	@Test
	public void marksAndEmployeesAsXmlAndDates() {
		AttendHelper helper = new AttendHelper(RuntimeEnvironment.getApplication());
		Access mark = new Access();
		mark.empid = "E1";
		mark.time = Timestamp.valueOf("2026-12-17 09:30:00.0");
		mark.entry = 1;
		mark.project_id = 11;
		mark.gps_latitude = -33.86;
		mark.gps_longitude = -70.5;
		// mode is left at 0 and no photo is set, so the XML carries mode 0 and photo NA.
		String xml = helper.writeAccessXml(Collections.singletonList(mark), "1001");
		assertTrue(xml.contains("<deviceid>1001</deviceid>"));
		assertTrue(xml.contains("<id>E1</id><time>2026-12-17 09:30:00.0</time><mode>0</mode><entry>1</entry><projectid>11</projectid>"));
		assertTrue(xml.contains("<lat>-33.86</lat><long>-70.5</long><photo>NA</photo>"));
		mark.photoname = "E1_1.png";
		assertTrue(helper.writeAccessXml(Collections.singletonList(mark), "1001").contains("<photoname>E1_1.png</photoname>"));

		Employee emp = new Employee();
		emp.empcompid = "E1";
		emp.taguid = "04A1";
		emp.nfcstatus = AttendHelper.ACTIVE;
		// The tag id is written only while the employee's nfcstatus is ACTIVE.
		String employees = helper.writeEmployeeXml(Collections.singletonList(emp), "T", "1001");
		assertTrue(employees.contains("<token>T</token>"));
		assertTrue(employees.contains("<tagid>04A1</tagid>"));
		emp.nfcstatus = AttendHelper.INACTIVE;
		assertFalse(helper.writeEmployeeXml(Collections.singletonList(emp), "T", "1001").contains("<tagid>"));

		assertEquals("17-12-2026", AttendHelper.getdate("2026-12-17 09:30:05.000"));
		assertEquals("09:30:05", AttendHelper.getdate_string("2026-12-17 09:30:05.000"));
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2026, Calendar.DECEMBER, 17, 9, 30, 5);
		// getTimeStamp gives that day's local midnight: the full time minus 9 h 30 min 5 s, which
		// is 34,205,000 ms.
		assertEquals(day.getTimeInMillis() - 9 * 3600000 - 30 * 60000 - 5000, helper.getTimeStamp("2026-12-17"));
		// getTime shows two fractional-second digits, and getDate orders the date month/day/year.
		assertEquals("09:30:05.00", helper.getTime(day.getTimeInMillis()));
		assertEquals("12/17/2026", helper.getDate(day.getTimeInMillis()));
	}
}
