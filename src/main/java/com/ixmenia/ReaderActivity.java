/*
 * An intent brings MODE (PIN by default) and either a USERID or the raw PIN or UID. onCreate
 * resolves this to an employee row, rejects unknown or inactive employees, then records the mark
 * at once or first asks the camera for a photo, in which case onActivityResult records it. record
 * builds an Access with the alternating entry flag, the optional project and the last known
 * location. It stores the Access through addAccessLog, which also saves the new entry state on the
 * employee. Each outcome ends in show, which closes the screen after CLOSE_DELAY_MS.
 */
package com.ixmenia;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.ixmenia.model.Access;
import com.ixmenia.model.Employee;
import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.DataBaseHelper;

import java.sql.Timestamp;

/**
 * Finds the employee of a PIN, NFC card, QR code or iris match, records the mark (with a photo
 * when CAMPIC is on) in the local database and shows it, then closes back to Home.
 */
public class ReaderActivity extends Activity {
	static final int REQUEST_PHOTO = 1;
	/**
	 * Milliseconds the result stays on screen before show finishes the activity.
	 */
	static final long CLOSE_DELAY_MS = 2000;

	TextView empname, attendance;
	SharedPreferences sharedPreferences;
	DataBaseHelper db;
	Employee employee;
	/**
	 * One of AttendHelper's mark modes; it chooses the lookup in onCreate and is stored on the
	 * mark.
	 */
	int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reader);
		empname = (TextView) findViewById(R.id.empname);
		attendance = (TextView) findViewById(R.id.attendance);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		db = DataBaseHelper.getInstance(getApplicationContext());

		Intent intent = getIntent();
		mode = intent.getIntExtra("MODE", AttendHelper.PIN);
		String empid = intent.getStringExtra("USERID");
		// A caller that already knows the employee, as IrisCaptureVerifyActivity does, passes
		// USERID and skips the lookup.
		if (empid == null) {
			if (mode == AttendHelper.PIN) {
				empid = db.get_compid_employee_pin(intent.getStringExtra("PIN"));
			} else if (mode == AttendHelper.NFC) {
				empid = db.get_compid_employee_tagid(intent.getStringExtra("UID"));
			} else {
				// Every other mode, such as QR, takes the scanned UID as the employee id itself,
				// with no lookup.
				empid = intent.getStringExtra("UID");
			}
		}
		// An unknown id yields an Employee whose empcompid is null, which the next check reports
		// as invalid input.
		employee = db.get_employee_compid(empid);
		if (employee.empcompid == null) {
			// The message names the input by mode: PIN, Card for NFC, and Code for every other
			// mode, iris included.
			show("Invalid " + (mode == AttendHelper.PIN ? "PIN" : mode == AttendHelper.NFC ? "Card" : "Code"), "");
		} else if (employee.status != AttendHelper.ACTIVE) {
			show(employee.name, "Employee not active");
		} else if (sharedPreferences.getBoolean("CAMPIC", false)) {
			try {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
			} catch (ActivityNotFoundException e) {
				record(null);
			}
		} else {
			record(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PHOTO) {
			Bitmap photo = null;
			// A cancelled capture, or one without a thumbnail in the data extra, still records the
			// mark, with a null photo.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				photo = (Bitmap) data.getExtras().get("data");
			}
			record(photo == null ? null : AttendHelper.encodeTobase64(photo));
		}
	}

	private void record(String photo) {
		Access access = new Access();
		access.empid = employee.empcompid;
		access.time = new Timestamp(System.currentTimeMillis());
		access.mode = mode;
		// The employee's marks alternate, starting with an entry.
		access.entry = employee.entry == 1 ? 0 : 1;
		if (sharedPreferences.getBoolean("ISPROJECT", false)) {
			// PROJECTID is stored as a string and parsed here; when it is absent, the default "0"
			// gives project 0.
			access.project_id = Integer.parseInt(sharedPreferences.getString("PROJECTID", "0"));
		}
		Location location = lastLocation();
		if (location != null) {
			access.gps_latitude = location.getLatitude();
			access.gps_longitude = location.getLongitude();
		}
		access.photo = photo;
		db.addAccessLog(access);
		show(employee.name, (access.entry == 1 ? "Entry @ " : "Exit @ ") + access.time);
	}

	/**
	 * Returns the first non-null last known fix among the enabled providers, in the order
	 * LocationManager lists them. Without coarse location permission it returns null. It never
	 * requests a fresh fix, so the position may be old.
	 */
	private Location lastLocation() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null) {
				return location;
			}
		}
		return null;
	}

	private void show(String name, String detail) {
		empname.setText(name);
		attendance.setText(detail);
		// The Handler is created on the main thread, so finish runs there CLOSE_DELAY_MS after the
		// text is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, CLOSE_DELAY_MS);
	}
}
