/*
 * Pushes locally changed employees to the server and then pulls the server's employee updates, in
 * a background task that reports one string to a callback. send_active_employee_list posts the
 * employees from getSyncEmployee as XML; on an "S" reply it marks them sent and, if the network is
 * up, continues with get_inactive_employee_list, which posts the device id and token and applies
 * the returned edits through update_employee. With no local employees only the pull runs. Null
 * means failure, "Success" completion, and any other non-"S" message from the pull is passed
 * through.
 */
package com.ixmenia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixmenia.model.Employee;
import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.DataBaseHelper;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SyncEmployees extends AsyncTask<Void, Void, String> {
	Context context;
	Callback callback;
	SharedPreferences sharedPreferences;
	private ProgressDialog progressDialog;
	String ipaddress;
	String deviceid;

	public SyncEmployees(Callback callback,Context context) {
		this.callback = callback;
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		ipaddress = sharedPreferences.getString("IP", null);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, "", "Loading...", true);
	}

	@Override
	protected String doInBackground(Void... values) {

		return send_active_employee_list();

	}

	private String send_active_employee_list() {

		// check for bulk of active employee sync.

		DataBaseHelper db = DataBaseHelper.getInstance(context);
		List<Employee> employees = db.getSyncEmployee();
		// Re-reading here picks up a host changed since construction; get_inactive_employee_list
		// then uses this field for its URL.
		ipaddress = sharedPreferences.getString("IP", null);
		deviceid = sharedPreferences.getString("DeviceID", null);
		EmployeeSend employee_xml = null;
		AttendHelper attend_helper = new AttendHelper(context);

		// A null or empty list skips the push and goes straight to the pull at the end.
		if (employees != null && employees.size() > 0) {

			String xml_data = attend_helper.writeEmployeeXml(employees, "ServiceToken", deviceid);

			if (xml_data != null) {
				String result = null;
				String url = "https://"+ipaddress+"/admin/users/xmlsendemployeelist.xml";
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					url = "http://" + ipaddress + "/admin/users/xmlsendemployeelist.xml";
				}
				HttpURLConnection conn = null;
				try {
					employee_xml = new EmployeeSend(null, context);

					URL request_url = new URL(url);
					conn = (HttpURLConnection) request_url.openConnection();
					// Shorter timeouts than the attendance upload: 10 s read, 15 s connect.
					conn.setReadTimeout(10 * 1000 /* milliseconds */);
					conn.setConnectTimeout(15 * 1000 /* milliseconds */);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					Uri.Builder builder = new Uri.Builder()
							.appendQueryParameter("xmldata", xml_data);
					String query = builder.build().getEncodedQuery();
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();
					conn.connect();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

						String response = employee_xml.process_xml(conn.getInputStream());

						// A null parse leaves result null, which is treated as failure below.
						if(response != null){
							result = response;
						}

					} else {
						result = null;
					}

				} catch (Exception e) {
					// Any exception, including a timeout, makes the whole task return null.
					return null;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

				// Only an exact "S" marks the employees; any other reply falls through to return
				// null.
				if (result != null && result.equals("S")) {
					for (int i = 0; i < employees.size(); i++) {
						// Each sent employee is marked by empcompid, and deleteEmployee is called
						// once per employee.
						db.update_employee_server_status(employees.get(i).empcompid);
						db.deleteEmployee();
					}
					// Without network the pull is skipped and the push alone counts as success.
					if(true == attend_helper.isNetworkAvailable()) {
						return get_inactive_employee_list();
					}else {
						return "Success";
					}
				}

			}
			return null;

		}
		return get_inactive_employee_list();
	}

	/**
	 * Posts deviceid and the fixed token to xmlemployeelist.xml and applies the parsed employee
	 * edits; returns "Success" when msg is "S", the server message when it is anything else, and
	 * null on a non-200 status, an unparsed reply or any exception.
	 */
	private String get_inactive_employee_list() {

		EmployeeList employees = new EmployeeList();
		DataBaseHelper db;
		String result = null;
		String url =  "https://"+ipaddress+"/admin/users/xmlemployeelist.xml";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			url = "http://" + ipaddress + "/admin/users/xmlemployeelist.xml";
		}
		GetEmployee employee_xml;
		String device_id = sharedPreferences.getString("DeviceID", null);
		HttpURLConnection conn = null;
		try {
			URL request_url = new URL(url);
			conn = (HttpURLConnection) request_url.openConnection();
			conn.setReadTimeout(10 * 1000 /* milliseconds */);
			conn.setConnectTimeout(15 * 1000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// GetEmployee.process_xml receives this holder with editemp already set to an empty
			// list.
			employees.editemp = new ArrayList<>();

			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("deviceid", device_id)
					.appendQueryParameter("token", "ServiceToken");
			employee_xml = new GetEmployee(null,context);
			String query = builder.build().getEncodedQuery();
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				EmployeeList employeeList = employee_xml.process_xml(conn.getInputStream(), employees);
				db = DataBaseHelper.getInstance(context);
				if (employeeList != null && employeeList.msg != null) {
					if (employeeList.msg.equals("S")) {
						// An empty edit list still counts as success without touching the
						// database.
						if (employeeList.editemp.size() > 0) {
							db.update_employee(employeeList.editemp);
						}
					} else {
						return employeeList.msg;
					}
				} else {
					return null;
				}
				result = "Success";
			}

		} catch (Exception e) {
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String string) {

		// Dismiss errors are ignored so the callback still receives the result.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		} catch (Exception e) {
		}
		callback.run(string);
	}

}
