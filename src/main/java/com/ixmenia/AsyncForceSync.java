package com.ixmenia;

import android.content.Context;
import android.os.AsyncTask;

import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.DataBaseHelper;

/**
 * Asks the server for every employee of the device and puts them into the local database; the
 * callback gets 1 when that was done, else 0.
 */
public class AsyncForceSync extends AsyncTask<MyForceSyncParams, Void, Integer> {
	Callback callback;
	Context context;

	public AsyncForceSync(Callback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(MyForceSyncParams... params) {
		try {
			EmployeeList list = new GetEmployee(null, context)
					.process_xml(AttendHelper.post(params[0].url, params[0].pair), new EmployeeList());
			if (list == null || !"S".equals(list.msg)) {
				return 0;
			}
			DataBaseHelper db = DataBaseHelper.getInstance(context);
			if (params[0].deleteusers) {
				db.deleteAllEmployees();
			}
			db.update_employee(list.editemp);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		callback.run(result);
	}
}
