/*
 * Uploads locally stored attendance logs to the configured server in the background and reports
 * one result code to a callback. doInBackground reads pending logs from DataBaseHelper, uploads
 * each log's photo through uploadFile, then posts the batch as XML built by AttendHelper and
 * deletes it locally once the server answers "S", repeating until nothing remains or a step fails.
 * The server host and device id come from default shared preferences, and a progress dialog is
 * shown in onPreExecute and dismissed in onPostExecute just before the callback receives the code.
 */
package com.ixmenia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.ixmenia.model.Access;
import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.DataBaseHelper;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SyncAttendanceLogs extends AsyncTask<Void, Integer,String> {
	Context context;
	Callback callback;
	SharedPreferences sharedPreferences;
	private ProgressDialog progressDialog;
	String ipaddress;
	String deviceid;
	/**
	 * When true, a failed photo upload does not stop the batch; its XML is still posted.
	 */
	boolean ignore_file_upload_error;

	public SyncAttendanceLogs(Callback callback,Context context, boolean ignore_file_upload_error) {
		this.callback = callback;
		this.context = context;
		this.ignore_file_upload_error = ignore_file_upload_error;
		// Host and device id are read once at construction, so later preference changes do not
		// affect a running task; an unset key yields null.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		ipaddress = sharedPreferences.getString("IP", null);
		deviceid = sharedPreferences.getString("DeviceID", null);
	}

	@Override
	protected void onPreExecute() {

		progressDialog = ProgressDialog.show(context, "", "Synchronizing...", false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	@Override
	protected String doInBackground(Void... values) {

		EmployeeSend employee_xml = null;
		AttendHelper attend_helper = new AttendHelper(context);
		DataBaseHelper db = DataBaseHelper.getInstance(context);
		/***************Updating attendance access logs****************/
		String xml_data = null;
		// Stays "F" when there are no pending logs, because the loop below then never runs.
		String result = "F";
		List<Access> logs = db.getAccessLogs();
		int total_cnt = logs.size();
		/*********Initial count is capped at 50************/
		if(total_cnt > 50){
			total_cnt = 50;
		}
		while (total_cnt > 0) {
			// Each pass fetches a fresh batch via getAccessLogs(2) rather than reusing the full
			// list read above.
			logs = db.getAccessLogs(2);
			int file_update_status = 0;
			for (int l = 0; l < logs.size(); l++) {
				long time_stamp = System.currentTimeMillis();

				// Spaces are stripped from the employee id and the current time is appended, so
				// empid "E 7" at 1000 ms gives "E7_1000.png"; the name is stored on the log before
				// the XML is written.
				String image_name = logs.get(l).empid.replace(" ", "") + "_" + time_stamp + ".png";
				logs.get(l).photoname = image_name;
				file_update_status = uploadFile(logs.get(l).photo, image_name);
				// Any non-200 code, including 0 from a local failure in uploadFile, stops the
				// batch and sets total_cnt to -1, so the outer loop ends unless the batch is then
				// posted successfully.
				if (file_update_status != HttpURLConnection.HTTP_OK) {
					total_cnt = -1;
					break;
				}
			}
			// Forcing OK posts the batch even when a photo failed; logs after the failing one were
			// not uploaded in this pass.
			if(ignore_file_upload_error){
				file_update_status = HttpURLConnection.HTTP_OK;
			}
			if (file_update_status == HttpURLConnection.HTTP_OK) {
				xml_data = attend_helper.writeAccessXml(logs, deviceid);

				if (xml_data != null) {
					// Devices before Lollipop use plain http, others https, to the same path on
					// the configured host.
					String url = "https://"+ ipaddress + "/admin/attendanceLogs/xmlattendancelog.xml";
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						url = "http://"+ ipaddress + "/admin/attendanceLogs/xmlattendancelog.xml";
					}
					employee_xml = new EmployeeSend(null, context);
					try {
						URL request_url = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) request_url.openConnection();
						conn.setReadTimeout(20 * 1000 /* milliseconds */);
						conn.setConnectTimeout(25 * 1000 /* milliseconds */);
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
						// The XML is sent as a single url-encoded form field named xmldata.
						Uri.Builder builder = new Uri.Builder()
								.appendQueryParameter("xmldata", xml_data);
						String query = builder.build().getEncodedQuery();
						OutputStream os = null;
						try {
							os = conn.getOutputStream();
							BufferedWriter writer = new BufferedWriter(
									new OutputStreamWriter(os, "UTF-8"));
							writer.write(query);
							writer.flush();
							writer.close();
							os.close();
							conn.connect();
							// The codes returned below end the whole task at once, even if earlier
							// batches already set result to "S": F1 for a non-S reply, F2 for an
							// unparsed reply, ST1 for a non-200 status.
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								String response = employee_xml.process_xml(conn.getInputStream());
								if (response != null) {
									if (response.equals("S")) {
										if (logs.size() > 0) {
											for (int i = 0; i < logs.size(); i++) {
												db.deleteAccessLogs(logs);
											}
											// Reloading the full table decides whether another
											// pass is needed; an empty table ends the loop with
											// result "S".
											logs = db.getAccessLogs();
											total_cnt = logs.size();
										} else {
											total_cnt = 0;
										}
										result = "S";
									} else {
										return "F1";
									}
								} else {
									return "F2";
								}
							} else {
								return "ST1";
							}
						} catch (IOException e) {
							return "TO";
						} catch (Exception e) {
							e.printStackTrace();
							// Other exceptions return the stack trace text itself as the result,
							// which UnsyncLogsActivity appends to its generic error toast.
							return Log.getStackTraceString(e);
						} finally {
							conn.disconnect();
						}
					} catch (Exception e) {
						// ST3 covers failures before the inner try, such as building the URL or
						// opening the connection.
						return "ST3";
					}
				} else {
					// ST4 when AttendHelper produced no XML for the batch.
					return "ST4";
				}
			} else {
				// The loop then ends because total_cnt was set to -1 by the failed upload.
				result = "FP";
			}
		}
		return  result;
	}

	@Override
	protected void onPostExecute(String result) {

		// Dismiss errors are swallowed so the callback still runs.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		} catch (Exception e) {
		}
		callback.run(result);
	}

	/**
	 * Decodes a Base64 photo, writes it to a private app file named filename, and posts the
	 * decoded bytes as a multipart form to uploadfile on the configured host; returns the HTTP
	 * status, HTTP_OK with no request when encodedImage is null, and 0 when decoding, the file
	 * write or the request throws.
	 */
	public int uploadFile(String encodedImage, String filename) {

		DataOutputStream outputStream = null;
		HttpURLConnection httpUrlConnection = null;
		String twoHyphens = "--";
		String boundary = "*****";
		String crlf = "\r\n";

		byte data[] = null;
		try {
			if (encodedImage != null) {
				data = Base64.decode(encodedImage, Base64.DEFAULT);
				FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(data);
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			return 0;
		}

		int serverResponseCode = 0;

		// A log without a photo counts as uploaded so it does not block its batch.
		if (data == null) {
			return HttpURLConnection.HTTP_OK;
		}

		try {

			URL url = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				url = new URL("http://" + ipaddress + "/admin/attendanceLogs/uploadfile");
			} else {
				url = new URL("https://" + ipaddress + "/admin/attendanceLogs/uploadfile");
			}
			httpUrlConnection = (HttpURLConnection) url
					.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
			httpUrlConnection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			httpUrlConnection.setRequestProperty("uploaded_file", filename);

			outputStream = new DataOutputStream(
					httpUrlConnection.getOutputStream());
			// Body layout: opening boundary line, a part header naming the file, a blank line, the
			// raw bytes, then the closing boundary ending in two hyphens.
			outputStream.writeBytes(twoHyphens + boundary + crlf);
			outputStream
					.writeBytes("Content-Disposition: form-data; name=\"uploaded_file "
							+ "\";filename=" + filename + crlf);
			outputStream.writeBytes(crlf);

			outputStream.write(data, 0, data.length);
			outputStream.writeBytes(crlf);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

			// getResponseCode sends the buffered body and waits for the server's reply.
			serverResponseCode = httpUrlConnection.getResponseCode();
			httpUrlConnection.getResponseMessage();

			outputStream.flush();
			outputStream.close();
		} catch (MalformedURLException ex) {

			ex.printStackTrace();

			Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
			// The temporary file is removed whether the upload succeeded or not.
			context.deleteFile(filename);
		}

		return serverResponseCode;
	}

}
