package com.ixmenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmenia.utils.AttendHelper;

/**
 * Receives the recurring alarm that AttendHelper.setEmployeeRecurringAlarm sets and, with a
 * network, synchronizes the employee list with the server.
 */
public class EmployeeDBReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (new AttendHelper(context).isNetworkAvailable()) {
			new SyncEmployees(new Callback() {
				@Override
				public void run(Object result) {
					Log.i("EmployeeSync", "Employee sync: " + result);
				}
			}, context).execute();
		}
	}
}
