/*
 * Tests DataBaseHelper directly on the database copied by createDataBase. Setup loads two
 * employees, E1 with status REMOVE and E2 ACTIVE. The tests cover reading marks oldest first and
 * deleting them in batches, and lookups by PIN, tag and id. They also cover the serverstatus flag,
 * which selects employees to upload and gates deletion of removed ones, and an access table
 * upgrade that must be harmless to repeat.
 */
package com.ixmenia.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmenia.model.Access;
import com.ixmenia.model.Employee;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {
	DataBaseHelper db;

	@Before
	public void copyDatabase() throws Exception {
		db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.createDataBase();
		db.update_employee(Arrays.asList(employee("E1", "1111", "0A0B", AttendHelper.REMOVE),
				employee("E2", "2222", "0C0D", AttendHelper.ACTIVE)));
	}

	static Employee employee(String id, String pin, String tag, int status) {
		Employee e = new Employee();
		e.empcompid = id;
		e.name = "Name " + id;
		e.pin = pin;
		e.taguid = tag;
		e.status = status;
		return e;
	}

	static Access mark(String empid, long time) {
		Access a = new Access();
		a.empid = empid;
		a.time = new Timestamp(time);
		return a;
	}

	@Test
	public void pendingMarksComeOldestFirstInBatchesAndAreDeletedById() {
		db.addAccessLog(mark("E1", 3000));
		db.addAccessLog(mark("E2", 1000));
		db.addAccessLog(mark("E1", 2000));
		// Inserted as 3000, 1000 and 2000 ms, but read back sorted by time: 1000, 2000, 3000.
		List<Access> all = db.getAccessLogs();
		assertEquals(3, all.size());
		assertEquals(1000, all.get(0).time.getTime());
		assertEquals(3000, all.get(2).time.getTime());

		// A limit of 2 returns the two oldest marks, 1000 and 2000, so 3000 is the one that
		// remains.
		List<Access> batch = db.getAccessLogs(2);
		assertEquals(2, batch.size());
		db.deleteAccessLogs(batch);
		List<Access> left = db.getAccessLogs();
		assertEquals(1, left.size());
		assertEquals(3000, left.get(0).time.getTime());
	}

	@Test
	public void employeesAreFoundByPinAndTagOrNot() {
		assertEquals("E2", db.get_compid_employee_pin("2222"));
		// E1 is still found by its tag even though its status is REMOVE.
		assertEquals("E1", db.get_compid_employee_tagid("0A0B"));
		assertNull(db.get_compid_employee_pin("9999"));
		assertNull(db.get_compid_employee_tagid("FFFF"));
		assertEquals("Name E2", db.get_employee_compid("E2").name);
		// An unknown id gives an employee with a null name, not null.
		assertNull(db.get_employee_compid("E9").name);
	}

	@Test
	public void localChangesAreSyncedAndRemovedEmployeesDeletedOnceSent() {
		// update_employee leaves no employee with serverstatus 0, so none are pending.
		assertEquals(0, db.getSyncEmployee().size());
		db.getWritableDatabase().execSQL("UPDATE employee SET serverstatus = 0");
		assertEquals(2, db.getSyncEmployee().size());

		// E1 is removed but not yet sent, so it is kept and both employees stay pending.
		db.deleteEmployee();
		assertEquals(2, db.getSyncEmployee().size());

		db.update_employee_server_status("E1");
		db.deleteEmployee();
		assertNull(db.get_employee_compid("E1").name);
		assertEquals("E2", db.getSyncEmployee().get(0).empcompid);
		assertEquals(1, db.getSyncEmployee().size());
	}

	@Test
	public void accessTableUpdateAddsMissingColumnsAndIsHarmlessTwice() {
		SQLiteDatabase sql = db.getWritableDatabase();
		sql.execSQL("DROP TABLE access");
		// Recreates access with five columns. The update is expected to bring it to nine columns,
		// including project_id and photo, and a second call must not fail.
		sql.execSQL("CREATE TABLE access (id INTEGER PRIMARY KEY AUTOINCREMENT, empid TEXT, time INTEGER, mode INTEGER, entry INTEGER)");
		db.update_access_table();
		db.update_access_table();
		Access a = mark("E2", 1000);
		a.project_id = 11;
		a.photo = "cGhvdG8=";
		db.addAccessLog(a);
		Access stored = db.getAccessLogs().get(0);
		assertEquals(11, stored.project_id);
		assertEquals("cGhvdG8=", stored.photo);
		Cursor c = sql.rawQuery("PRAGMA table_info(access)", null);
		assertEquals(9, c.getCount());
		c.close();
		assertTrue(db.checkDataBase());
	}
}
