/*
 * Each press of the capture button takes one template from IrisReader and looks for the employee.
 * With a USERID extra, it compares that employee's stored template by exact string equality.
 * Otherwise it searches for a stored template equal to the capture. On a match it starts
 * ReaderActivity in IRIS mode with the id and finishes; otherwise it shows a retry message and
 * stays open.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.iritech.driver.IrisReader;
import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.DataBaseHelper;

/**
 * Captures an iris from the reader and verifies it: against the employee given as USERID (1:1),
 * or against every employee's template (1:N). A match is recorded as an iris mark by
 * ReaderActivity.
 */
public class IrisCaptureVerifyActivity extends Activity {
	TextView iris_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iris);
		iris_msg = (TextView) findViewById(R.id.iris_msg);
		findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verify();
			}
		});
	}

	private void verify() {
		String template = IrisReader.capture();
		if (template == null) {
			iris_msg.setText("No iris captured, try again");
			return;
		}
		DataBaseHelper db = DataBaseHelper.getInstance(getApplicationContext());
		String userid;
		if (getIntent().hasExtra("USERID")) {
			userid = getIntent().getStringExtra("USERID");
			// For an unknown id, get_employee_compid returns an empty Employee; its null
			// iristemplate fails equals and counts as no match rather than throwing.
			if (userid == null || !template.equals(db.get_employee_compid(userid).iristemplate)) {
				userid = null;
			}
		} else {
			// The lookup is an SQL equality on the template column, so only an identical stored
			// string matches. If several rows match, the first returned wins.
			userid = db.get_compid_employee_iris(template);
		}
		if (userid == null) {
			iris_msg.setText("Iris not matched, try again");
			return;
		}
		Intent intent = new Intent(getApplicationContext(), ReaderActivity.class);
		intent.putExtra("MODE", AttendHelper.IRIS);
		intent.putExtra("USERID", userid);
		startActivity(intent);
		finish();
	}
}
