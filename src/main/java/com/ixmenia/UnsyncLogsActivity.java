/*
 * Lists pending attendance logs and lets the user sync them with SyncAttendanceLogs from a refresh
 * button. The callback turns each result code into a toast, reloads the list on "S", sends the
 * user to LoginActivity on "TE", and counts "FP" results so that the second one switches on
 * sending without images for the next sync. The counter and flag are instance fields, so a
 * recreated activity starts over.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmenia.model.Access;
import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.DataBaseHelper;

import java.util.List;

public class UnsyncLogsActivity extends Activity {

	TextView login_message;
	TextView total_logs;
	ListView logslist;
	ImageView refresh;
	DataBaseHelper db;
	SharedPreferences sharedPreferences;
	/**
	 * Counts FP results; reset to 0 when the second one enables ignore_file_upload_error.
	 */
	int file_upload_error = 0;
	/**
	 * Once set it stays true for this instance: SyncAttendanceLogs never returns FP while it is
	 * true, and only the FP branch sets it false.
	 */
	boolean ignore_file_upload_error = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		login_message = (TextView) findViewById(R.id.lgnmsg);
		total_logs = (TextView) findViewById(R.id.totallogs);
		login_message.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		logslist = (ListView) findViewById(R.id.logslist);
		db = DataBaseHelper.getInstance(getApplicationContext());
		refresh = (ImageView) findViewById(R.id.settings);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				int cnt = db.getAccessLogs().size();
				if (cnt > 0) {
					AttendHelper attendhelper = new AttendHelper(getApplicationContext());
					if (true == attendhelper.isNetworkAvailable()) {
						// The 50 matches the starting cap in SyncAttendanceLogs; the warning does
						// not stop the sync.
						if(cnt >50){
							Toast.makeText(getApplicationContext(),"Due to high number of unsync attendance logs, only 50 logs will be synchronized in one cycle, click refresh again to sync next 50 lot of logs",Toast.LENGTH_SHORT).show();
						}
						process_logs();
					} else {
						Toast.makeText(getApplicationContext(), "Please connect to internet to synchronize attendance logs", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "No Pending attendance logs for synchronization", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// With no pending logs the list and the total text are left unset.
		if(db.getAccessLogs().size() > 0) {
			update_adapter();
		}
	}

	private void update_adapter() {
		List<Access> logs = db.getAccessLogs();
		for(int i=0;i<logs.size();i++){
			// Logs without an employee id are hidden; i is stepped back so the element shifted
			// into slot i is checked too, so nulls at 1 and 2 are both removed.
			if(logs.get(i).empid == null){
				logs.remove(i);
				i--;
			}
		}
		total_logs.setText("Total Unsynchronized logs : "+logs.size());
		UnsynclogsAdapter adapter = new UnsynclogsAdapter(UnsyncLogsActivity.this, logs);
		logslist.setAdapter(adapter);
	}

	private void process_logs() {
		// The flag is passed by value when the task is created, so a change made in this callback
		// applies from the next refresh.
		new SyncAttendanceLogs(new Callback() {
							   @Override
							   public void run(Object data) {
								   String result = (String)data;
								   if (result != null) {
									   if (result.equals("S")) {
										   Toast.makeText(getApplicationContext(), "Logs Synchronized Successfully", Toast.LENGTH_LONG).show();
										   update_adapter();
									   } else if (result.equals("TE")) {
										   // Clearing the token before opening LoginActivity
										   // forces a fresh login; finish() removes this screen
										   // from the back stack.
										   SharedPreferences.Editor edit = sharedPreferences.edit();
										   edit.putString("token", null);
										   edit.commit();
										   Toast.makeText(getApplicationContext(), "Token Expired, Login Again", Toast.LENGTH_LONG).show();
										   startActivity(new Intent().setClass(
												   getApplicationContext(),
												   LoginActivity.class));
										   finish();
									   } else if (result.equals("TO")) {
										   Toast.makeText(getApplicationContext(), "Not able to reach server, Please connect to internet with better speed or try again after sometime", Toast.LENGTH_LONG).show();
									   }  else if (result.equals("FP")) {
										   // Trace: the first FP sets the counter to 1 and asks
										   // for a retry; the second sets it back to 0 and enables
										   // sending without images on the next refresh.
										   file_upload_error++;
										   if(file_upload_error == 2){
										   		ignore_file_upload_error = true;
										   		file_upload_error = 0;
											    Toast.makeText(getApplicationContext(), "Image Corrupted, try again to send logs without Images", Toast.LENGTH_LONG).show();
										   }else {
											   ignore_file_upload_error =false;
											   Toast.makeText(getApplicationContext(), "Image Upload Fail, try again", Toast.LENGTH_LONG).show();
										   }
									   } else {
										   // Other codes, including stack trace text from
										   // SyncAttendanceLogs, are appended to the message.
										   Toast.makeText(getApplicationContext(), "Server Error, try again "+result, Toast.LENGTH_LONG).show();
									   }
								   } else {
									   Toast.makeText(getApplicationContext(), "Server Error, No response, try again", Toast.LENGTH_LONG).show();
								   }
							   }
						   }, UnsyncLogsActivity.this, ignore_file_upload_error)
				.execute();
	}

}
