/*
 * Runs the home screen of an attendance device and routes each way of marking attendance to the
 * activity that handles it. onCreate sends a device with no stored DeviceID to LoginActivity and
 * finishes. Otherwise it wires the QR, PIN and iris buttons, starts a timer that rotates the
 * ViewPager slides, and asks the server for a force sync when the last one that succeeded is over
 * a day old. onResume rebuilds the slides from the ISQR, ISPIN and ISNFC preferences, enables NFC
 * foreground dispatch, registers receivers and checks for a newer app version. QR results come
 * back through onActivityResult and NFC taps through onNewIntent, and both forward the card number
 * to ReaderActivity, or to IrisCaptureVerifyActivity when process_iris has armed is_irisqr or
 * is_irisnfc.
 */
package com.ixmenia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.iritech.driver.UsbNotification;
import com.ixmenia.model.Access;
import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.CardStatus;
import com.ixmenia.utils.CustomAdapter;
import com.ixmenia.utils.DataBaseHelper;
import com.ixmenia.utils.NFCFunctions;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends Activity {

	/**
	 * Permission request codes come back in onRequestPermissionsResult, whose switch tells them
	 * apart, so the four values must stay distinct.
	 */
	static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	static final int REQUEST_LOCATION = 2;
	static final int REQUEST_WRITE_EXTERNAL_STORAGE_TOKEN = 3;
	static final int REQUEST_CAMERA = 4;
	LinearLayout iris, qr, pin;
	/**
	 * Built in onResume only when ISNFC is on and the device has an NFC adapter, then handed to
	 * enableForegroundDispatch so that tags matching ACTION_TAG_DISCOVERED reach this activity.
	 */
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	TextView nfc_msg, dvcname,project_name;
	NfcAdapter nfc_ad;
	String currentversion;
	String latestVersion;
	NFCFunctions nfc_fn;
	String ipaddress;
	String deviceid;
	IntentFilter filter;
	BroadcastReceiver receiver;
	TextView txt_logsize;
	/**
	 * Unsynced access logs loaded by updateattendancelogs; the txt_logsize click handler starts a
	 * sync only when this list has entries.
	 */
	List<Access> acslist;
	SharedPreferences sharedPreferences;
	AttendHelper atndhelper;
	static boolean pluggedin;
	String device_id;
	CardStatus cardstatus;
	DataBaseHelper myDbHelper;
	byte[] key;
	ViewPager viewpager;
	RelativeLayout layout_projectname;
	private UsbNotification mUsbNotification = null;
	/**
	 * One-shot routing flags set by process_iris. The next QR result or NFC tap goes to
	 * IrisCaptureVerifyActivity with a USERID instead of ReaderActivity, and each flag is cleared
	 * when it is consumed (is_irisqr also on a cancelled scan).
	 */
	boolean is_irisdeviceconnected = false;
	boolean is_irisqr = false, is_irisnfc = false;


	/**
	 * Index of the next slide the auto-scroll Runnable shows; it resets to 0 once it reaches the
	 * adapter's page count.
	 */
	int currentPage = 0;
	Timer timer = null;
	final long DELAY_MS = 500;//delay in milliseconds before task is to be executed
	final long PERIOD_MS = 3000;// time in milliseconds between successive task executions.
	/**
	 * Mirrors of the ISQR, ISPIN and ISNFC preferences, recomputed in onCreate and onResume;
	 * onResume picks the slides from them.
	 */
	boolean img_qr=false, img_pin=false, img_nfc_b=false;
	/**
	 * Parallel arrays of equal length, one drawable and one caption per slide, handed to
	 * CustomAdapter.
	 */
	Integer[] imageId;
	String[] imagesName;
	ImageView img_nfc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		atndhelper = new AttendHelper(getApplicationContext());
		myDbHelper = DataBaseHelper.getInstance(getApplicationContext());
		layout_projectname = (RelativeLayout) findViewById(R.id.layout_projectname);
		project_name = (TextView)findViewById(R.id.project_name);
		View view01 = findViewById(R.id.projectview1);
		View view02 = findViewById(R.id.projectview2);
		// ISPROJECT shows or hides the project bar. The two extra views are null-checked, so
		// layouts that lack them still work.
		if(sharedPreferences.getBoolean("ISPROJECT", false)) {
			project_name.setVisibility(View.VISIBLE);
			layout_projectname.setVisibility(View.VISIBLE);
			if(view01 != null){
				view01.setVisibility(View.VISIBLE);
			}
			if(view02 != null){
				view02.setVisibility(View.VISIBLE);
			}
			// The label is overwritten only when PROJECTNAME is stored. The QR, PIN and NFC paths
			// compare this label to "Select Project" to block attendance until a project is
			// chosen.
			if(sharedPreferences.contains("PROJECTNAME")) {
				project_name.setText(sharedPreferences.getString("PROJECTNAME", "Select Project"));
			}
		} else {
			project_name.setVisibility(View.GONE);
			layout_projectname.setVisibility(View.GONE);
			if(view01 != null){
				view01.setVisibility(View.GONE);
			}
			if(view02 != null){
				view02.setVisibility(View.GONE);
			}
		}
		// Opens the project list; onResume re-reads PROJECTNAME, so the label updates on return.
		layout_projectname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeActivity.this.startActivity(
						new Intent(getApplicationContext(), ProjectListActivity.class));
			}
		});
		TextView txtview_title = (TextView) findViewById (R.id.myTitle);
		if (txtview_title!=null){
			Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font/Gotham-Bold.ttf");
			txtview_title.setTypeface(myTypeface);
		}
		this.dvcname = (TextView) findViewById(R.id.dvcname);
		ImageView actionLogin = (ImageView) findViewById(R.id.action_login);
		actionLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent loginIntent = new Intent();
				loginIntent.setClass(getApplicationContext(), LoginActivity.class);
				startActivity(loginIntent);
			}
		});
		ImageView actionUnsync = (ImageView) findViewById(R.id.action_unsync);
		actionUnsync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent unsyncIntent = new Intent();
				unsyncIntent.setClass(getApplicationContext(), UnsyncLogsActivity.class);
				startActivity(unsyncIntent);
			}
		});
		// Runtime permissions exist from Android 6 on. Location is asked first, and the storage
		// check follows only once location is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkLocationPermission(REQUEST_LOCATION);
		}
		Log.i("HOME", "Home Module");
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String configdata = sharedPreferences.getString("DEVICENAME", null);
		device_id = sharedPreferences.getString("DeviceID", null);
		// No DeviceID means the device is not registered. ISPIN, CAMPIC and IRIS1N default to true
		// and are committed synchronously so LoginActivity sees them. Calling finish() inside
		// onCreate skips onStart and onResume, so the buttons left unassigned in this branch are
		// never touched.
		if (device_id == null) {
			if(configdata != null && configdata.length() > 0) {
				Toast.makeText(getApplicationContext(), configdata, Toast.LENGTH_SHORT).show();
			}
			editor.putBoolean("ISPIN", true);
			editor.putBoolean("CAMPIC", true);
			editor.putBoolean("IRIS1N", true);
			editor.commit();
			Intent loginIntent = new Intent();
			loginIntent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(loginIntent);
			finish();
		} else {
			this.qr = (LinearLayout) findViewById(R.id.qrbtn);
			this.pin = (LinearLayout) findViewById(R.id.pinbtn);
			this.iris = (LinearLayout) findViewById(R.id.irisbtn);
			// With ISPROJECT on and no project picked, the user gets a toast and nothing starts.
			// On Android 6 and up, checkCameraPermission either scans at once or requests the
			// camera, and the REQUEST_CAMERA result starts the scan. Older versions scan directly.
			// A CAMERA preference of 1 selects camera id 1, and the scanned text arrives in
			// onActivityResult.
			this.qr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(sharedPreferences.getBoolean("ISPROJECT", false)) {
						String projectname = project_name.getText().toString();
						if(projectname.equals("Select Project")) {
							Toast.makeText(getApplicationContext(), "Please Select Project", Toast.LENGTH_SHORT).show();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								checkCameraPermission();
							} else {
								IntentIntegrator integrator = new IntentIntegrator(HomeActivity.this);
								integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
								integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
								integrator.setPrompt("Scan QR Code for attendance");
								if (sharedPreferences.getInt("CAMERA", 0) == 1) {
									integrator.setCameraId(1);
								}
								integrator.setOrientationLocked(false);
								integrator.setBeepEnabled(false);
								integrator.initiateScan();
							}
						}
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							checkCameraPermission();
						} else {
							IntentIntegrator integrator = new IntentIntegrator(HomeActivity.this);
							integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
							integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
							integrator.setPrompt("Scan QR Code for attendance");
							if (sharedPreferences.getInt("CAMERA", 0) == 1) {
								integrator.setCameraId(1);
							}
							integrator.setOrientationLocked(false);
							integrator.setBeepEnabled(false);
							integrator.initiateScan();
						}
					}
				}
			});
			// Applies the same project gate, then opens PinActivity with IRISPIN false, which
			// tells it apart from the iris flow in process_iris that passes true.
			this.pin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(sharedPreferences.getBoolean("ISPROJECT", false)) {
						String projectname = project_name.getText().toString();
						if(projectname.equals("Select Project")) {
							Toast.makeText(getApplicationContext(), "Please Select Project", Toast.LENGTH_SHORT).show();
						} else {
							Intent pinIntent = new Intent();
							pinIntent.putExtra("IRISPIN", false);
							pinIntent.setClass(getApplicationContext(), PinActivity.class);
							startActivity(pinIntent);
						}
					} else {
						Intent pinIntent = new Intent();
						pinIntent.putExtra("IRISPIN", false);
						pinIntent.setClass(getApplicationContext(), PinActivity.class);
						startActivity(pinIntent);
					}
				}
			});
			// With IRIS1N set, iris capture opens with no user given. Otherwise process_iris first
			// picks a way to identify the user by PIN, NFC or QR.
			this.iris.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (true == sharedPreferences.getBoolean("IRIS1N", false)) {
						Intent irisIntent = new Intent();
						irisIntent.setClass(getApplicationContext(), IrisCaptureVerifyActivity.class);
						startActivity(irisIntent);
					} else {
						process_iris();
					}
				}
			});

			if (!this.sharedPreferences.getBoolean("ISQR", false)) {
				img_qr = false;
			} else {
				img_qr = true;
			}

			if (!this.sharedPreferences.getBoolean("ISPIN", false)) {
				img_pin = false;
			} else {
				img_pin = true;
			}

			if (!sharedPreferences.getBoolean("ISNFC", false)) {
				img_nfc_b = false;
			} else {
				img_nfc_b = true;
			}

			txt_logsize = (TextView) findViewById(R.id.txt_logsize);
			viewpager = (ViewPager) findViewById(R.id.viewpager);

			// Registered in onResume for the "com.local.receiver" action; any such broadcast hides
			// the log count view.
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					txt_logsize.setVisibility(View.GONE);
				}
			};


			// The Handler is created on the main thread, so Update runs there. The Timer thread
			// only posts to it, because views must be changed on the UI thread. With DELAY_MS 500
			// and PERIOD_MS 3000, the first slide shows after 0.5 s and a new one every 3 s; with
			// two slides the pages go 0, 1, 0, 1.
			final Handler handler = new Handler();
			final Runnable Update = new Runnable() {
				public void run() {
					// Pages run from 0 to the last page and then wrap back to 0. The post-increment
					// shows the current page and advances the counter for the next tick.
					if (currentPage >= viewpager.getAdapter().getCount()) {
						currentPage = 0;
					}
					viewpager.setCurrentItem(currentPage++, true);
				}
			};

			timer = new Timer(); // This will create a new Thread
			// The timer is cancelled in onDestroy, which stops its thread.
			timer .schedule(new TimerTask() { // task to be scheduled

				@Override
				public void run() {
					handler.post(Update);
				}
			}, DELAY_MS, PERIOD_MS);

			ipaddress = sharedPreferences.getString("IP", "server.example/app");
			txt_logsize = (TextView) findViewById(R.id.txt_logsize);
			deviceid = sharedPreferences.getString("DeviceID", null);
			txt_logsize.setVisibility(View.GONE);
			// A tap uploads the pending logs only when acslist holds at least one entry.
			txt_logsize.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (acslist.size() > 0) {
						sync_attendance_logs();
					}
				}
			});
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. FORCESYNCTIME defaults to 0, so the
			// first launch always syncs. It is written only when the server accepts the request,
			// so a failed attempt is retried at the next launch.
			if (System.currentTimeMillis() - sharedPreferences.getLong("FORCESYNCTIME", 0) > (24 * 60 * 60 * 1000)) {
				sendforcesync();
			}
		}
	}

	/**
	 * Runs SyncAttendanceLogs on the thread pool. The callback reads "S" as success, which hides
	 * the log count and sets SERVERSTATUS true, and "SP" as a file upload error. Any other string
	 * or null is reported as a network error.
	 */
	private void sync_attendance_logs() {
		new SyncAttendanceLogs(new Callback() {
			@Override
			public void run(final Object res) {
				// The cast comes before the null check, which is still fine because casting null
				// succeeds in Java and the check below catches it.
				String result = (String) res;
				if (res!=null) {
					if (result.equals("S")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(HomeActivity.this, "Sync update successfully", Toast.LENGTH_SHORT).show();
								txt_logsize.setVisibility(View.GONE);
								SharedPreferences.Editor edit = sharedPreferences.edit();
								edit.putBoolean("SERVERSTATUS", true);
								edit.commit();
							}
						});
					} else if (result.equals("SP")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "File Upload Error", Toast.LENGTH_LONG).show();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Network Error, App not able to connect backend server", Toast.LENGTH_LONG).show();
							}
						});
					}
				} else {
					Toast.makeText(getApplicationContext(), "Network Error, App not able to connect backend server", Toast.LENGTH_LONG).show();
				}
			}
		}, HomeActivity.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Sending Force Sync Information request to Backend Server
	 */
	private void sendforcesync() {
		// The URL is built from the IP preference, using https from Lollipop on and http below it.
		// DeviceID falls back to "0".
		String server_ipaddress = sharedPreferences.getString("IP", null);
		String deviceid = sharedPreferences.getString("DeviceID", "0");
		String tempurl = "https://" + server_ipaddress + "/admin/users/xmlforcesync.xml";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			tempurl = "http://" + server_ipaddress + "/admin/users/xmlforcesync.xml";
		}
		final String url = tempurl;
		final AsyncForceSync syncforcesync = new AsyncForceSync(new Callback() {
			@Override
			public void run(final Object result) {
				HomeActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A result of 1 means the server accepted the force sync. Storing the time
						// then keeps onCreate from asking again for 24 hours.
						Integer res = (Integer) result;
						if (res == 1) {
							Toast.makeText(getApplicationContext(), "Force Synchronization of database has completed, try now attendance", Toast.LENGTH_LONG).show();
							SharedPreferences.Editor edit = sharedPreferences.edit();
							edit.putLong("FORCESYNCTIME", System.currentTimeMillis());
							edit.commit();
						} else {
							Toast.makeText(getApplicationContext(), "Force Synchronization of database has not started, server down or this device not connected to server. Please connect and force sync again by marking attendance", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}, HomeActivity.this);
		// Uri.Builder is used only to percent-encode the query; a device id of 12 gives
		// "deviceid=12".
		Uri.Builder builder = new Uri.Builder().appendQueryParameter("deviceid", deviceid);
		String query = builder.build().getEncodedQuery();
		MyForceSyncParams forceSyncParams = new MyForceSyncParams(url, query, true);
		syncforcesync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forceSyncParams);
	}

	/**
	 * Checks IRIS11PIN, IRIS11NFC and IRIS11QR in that order and acts on the first one that is
	 * set; with none set, nothing happens. PIN opens PinActivity with IRISPIN true. NFC only arms
	 * is_irisnfc, so the next tag handled in onNewIntent does the rest. QR starts a scan.
	 */
	void process_iris() {
		if (true == sharedPreferences.getBoolean("IRIS11PIN", false)) {
			Intent pinIntent = new Intent();
			pinIntent.putExtra("IRISPIN", true);
			pinIntent.setClass(getApplicationContext(), PinActivity.class);
			startActivity(pinIntent);
		} else if  (true == sharedPreferences.getBoolean("IRIS11NFC", false)) {
			is_irisnfc = true;
		} else if (true == sharedPreferences.getBoolean("IRIS11QR", false)) {
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
			integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
			integrator.setPrompt("Scan QR Code for attendance");
			integrator.setOrientationLocked(false);
			if (sharedPreferences.getInt("CAMERA", 0) == 1) {
				integrator.setCameraId(1);
			}
			integrator.setBeepEnabled(false);
			integrator.initiateScan();
			// Setting the flag after initiateScan still works, because the result arrives later
			// through onActivityResult, after this method has returned.
			is_irisqr = true;
		}
	}

	/**
	 * Collects a PIN in a dialog. Non-empty input opens ReaderActivity in PIN mode and closes the
	 * dialog; empty input shows a toast and leaves the dialog open.
	 */
	protected void pin_dialog() {
		final Dialog id_dialog = new Dialog(HomeActivity.this);
		id_dialog.setContentView(R.layout.id_dialog);
		id_dialog.setTitle("User Input");
		final EditText id = (EditText) id_dialog.findViewById(R.id.id_ed);
		Button done = (Button) id_dialog.findViewById(R.id.done_bt);
		id_dialog.show();
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (id.getText().toString().length() > 0) {
					Intent ad_H = new Intent();
					ad_H.putExtra("PIN", id.getText().toString());
					ad_H.putExtra("MODE", AttendHelper.PIN);
					ad_H.setClass(getApplicationContext(), ReaderActivity.class);
					startActivity(ad_H);
					id_dialog.dismiss();
				} else {
					Toast.makeText(getApplicationContext(), "Please Enter Valid  PIN", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// IntentIntegrator.parseActivityResult returns null for request codes that are not its
		// own, so results from any other started activity fall through to the "not detected"
		// toast.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			// No contents means the user backed out of the scanner. is_irisqr is cleared so that a
			// later plain scan is not routed to iris verification.
			if (result.getContents() == null) {
				Log.d("HomeActivity", "Cancelled scan");
				is_irisqr = false;
				Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
				Toast.makeText(getApplicationContext(), "QR Code Scan cancelled", Toast.LENGTH_SHORT).show();
			} else {
				Log.d("HomeActivity", "Scanned");
				String cardnumber = result.getContents();
				Intent ad = new Intent();
				ad.putExtra("UID", cardnumber);
				ad.putExtra("MODE", AttendHelper.QR);
				// In the iris flow the scanned text doubles as the USERID that
				// IrisCaptureVerifyActivity verifies against.
				if (is_irisqr) {
					is_irisqr = false;
					ad.putExtra("USERID", cardnumber);
					ad.setClass(getApplicationContext(), IrisCaptureVerifyActivity.class);
				} else {
					ad.setClass(getApplicationContext(), ReaderActivity.class);
				}
				startActivity(ad);
			}
		} else {
			Toast.makeText(getApplicationContext(), "QR Code not detected", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("TagProcess", "Tag found");
		// Foreground dispatch relaunches this activity with SINGLE_TOP, so NFC taps arrive here.
		// The two branches differ only in the project gate; when it blocks, the tap is dropped and
		// is_irisnfc stays armed.
		if(sharedPreferences.getBoolean("ISPROJECT", false)) {
			String projectname = project_name.getText().toString();
			if(projectname.equals("Select Project")) {
				Toast.makeText(getApplicationContext(), "Please Select Project", Toast.LENGTH_SHORT).show();
			} else {
				if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
					Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					// nfc_fn is created in onResume whenever ISNFC is on, which is also the only
					// case in which dispatch is enabled; the tag's id bytes become the card number
					// as hex.
					String cardno = nfc_fn.bytesToHex(tagFromIntent.getId());
					Intent ad = new Intent();
					ad.putExtra("UID", cardno);
					ad.putExtra("MODE", AttendHelper.NFC);
					if (is_irisnfc) {
						is_irisnfc = false;
						// For the iris flow, the card number is mapped through the database to the
						// user id that iris verification expects.
						String irisid = DataBaseHelper.getInstance(getApplicationContext()).get_compid_employee_tagid(cardno);
						ad.putExtra("USERID", irisid);
						ad.setClass(getApplicationContext(), IrisCaptureVerifyActivity.class);
					} else {
						ad.setClass(getApplicationContext(), ReaderActivity.class);
					}
					startActivity(ad);
				}
			}
		} else {
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
				Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				String cardno = nfc_fn.bytesToHex(tagFromIntent.getId());
				Intent ad = new Intent();
				ad.putExtra("UID", cardno);
				ad.putExtra("MODE", AttendHelper.NFC);
				if (is_irisnfc) {
					is_irisnfc = false;
					String irisid = DataBaseHelper.getInstance(getApplicationContext()).get_compid_employee_tagid(cardno);
					ad.putExtra("USERID", irisid);
					ad.setClass(getApplicationContext(), IrisCaptureVerifyActivity.class);
				} else {
					ad.setClass(getApplicationContext(), ReaderActivity.class);
				}
				startActivity(ad);
			}
		}
	}

	/**
	 * Builds a header "Unsynchronized logs N" and appends one "empid :: time" line per non-null
	 * entry; for two logs that gives the header plus two lines. It does not make the view visible
	 * itself, but it hides it when the list is empty. Any exception is printed and swallowed.
	 */
	private void updateattendancelogs() {
		try {
			this.acslist = myDbHelper.getAccessLogs();
			if (this.acslist.size() > 0) {
				txt_logsize.setText("Unsynchronized logs " + this.acslist.size());
				for (int i = 0; i < this.acslist.size(); i++) {
					if (this.acslist.get(i) != null) {
						txt_logsize.append("\n " +
								this.acslist.get(i).empid + " :: " +
								this.acslist.get(i).time);
					}
				}
			} else {
				txt_logsize.setVisibility(View.GONE);
			}
		} catch (Exception ep) {
			ep.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch may stay enabled only while the activity is resumed, so it is turned
		// off here and on again in onResume.
		if (nfc_ad!=null) {
			nfc_ad.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the device name and project label, which may have changed in the login or
		// project screens.
		this.dvcname.setText(sharedPreferences.getString("DEVICENAME", ""));
		if(sharedPreferences.getBoolean("ISPROJECT", false)) {
			project_name.setVisibility(View.VISIBLE);
			if(sharedPreferences.contains("PROJECTNAME")) {
				project_name.setText(sharedPreferences.getString("PROJECTNAME", "Select Project"));
			}
		}

		if (!this.sharedPreferences.getBoolean("ISQR", false)) {
			img_qr = false;
		} else {
			img_qr = true;
		}

		if (!this.sharedPreferences.getBoolean("ISPIN", false)) {
			img_pin = false;
		} else {
			img_pin = true;
		}

		if (!this.sharedPreferences.getBoolean("ISNFC", false)) {
			img_nfc_b = false;
		} else {
			img_nfc_b = true;
		}

		// Whenever NFC is enabled, only the tap-card slide shows, whatever else is on. QR plus PIN
		// gives two slides that the timer alternates. With nothing enabled, the QR slide is the
		// fallback. For example, ISQR and ISPIN true with ISNFC false gives the PIN slide, then
		// the QR slide.
		if(img_qr && img_nfc_b && img_pin){
			imageId = new Integer[]{R.drawable.img_tapcard};
			imagesName = new String[]{"Please Touch NFC Card behind NFC Phone/Tablet for attendance"};
		} else if(img_qr && img_nfc_b){
			imageId = new Integer[]{R.drawable.img_tapcard};
			imagesName = new String[]{"Please Touch NFC Card behind NFC Phone/Tablet for attendance"};
		} else if(img_nfc_b && img_pin){
			imageId = new Integer[]{R.drawable.img_tapcard};
			imagesName = new String[]{"Please Touch NFC Card behind NFC Phone/Tablet for attendance"};
		} else if(img_qr && img_pin){
			imageId = new Integer[]{R.drawable.img_pin, R.drawable.img_qr};
			imagesName = new String[]{"Please Enter PIN for attendance", "Please Scan QR Code for attendance"};
		}else if(img_qr){
			imageId = new Integer[]{R.drawable.img_qr};
			imagesName = new String[]{"Please Scan QR Code for attendance"};
		}else if(img_nfc_b){
			imageId = new Integer[]{R.drawable.img_tapcard};
			imagesName = new String[]{"Please Touch NFC Card behind NFC Phone/Tablet for attendance"};
		}else if (img_pin){
			imageId = new Integer[]{R.drawable.img_pin};
			imagesName = new String[]{"Please Enter PIN for attendance"};
		} else{
			imageId = new Integer[]{R.drawable.img_qr};
			imagesName = new String[]{"Please Scan QR Code for attendance"};
		}

		filter = new IntentFilter();
		filter.addAction("com.local.receiver");
		registerReceiver(this.receiver, filter);

		// A new adapter on each resume applies any change to the enabled modes. currentPage is not
		// reset, but Update wraps it to 0 if it is beyond the new count.
		CustomAdapter adapter = new CustomAdapter(HomeActivity.this, imageId, imagesName);
		viewpager.setAdapter(adapter);
		txt_logsize.setVisibility(View.GONE);
		// device_id is read in onCreate, so the recurring alarm and the input setup run only for a
		// registered device.
		if (device_id != null) {
			AttendHelper attendhelper = new AttendHelper(getApplicationContext());
			attendhelper.setEmployeeRecurringAlarm(sharedPreferences,true);
			if (sharedPreferences.getBoolean("ISNFC", false)) {
				this.nfc_fn = new NFCFunctions();
				// getDefaultAdapter returns null on hardware without NFC, so dispatch setup is
				// skipped there.
				this.nfc_ad = NfcAdapter.getDefaultAdapter(getApplicationContext());
				if (nfc_ad!=null) {
					mFilters = new IntentFilter[]{
							new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};
					// The intent targets this same class with SINGLE_TOP, so the running instance
					// receives the tag in onNewIntent instead of a new one being stacked.
					mPendingIntent = PendingIntent.getActivity(
							this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				}
			}
			if (true == sharedPreferences.getBoolean("ISNFC", false)) {
				if (nfc_ad!=null) {
					nfc_ad.enableForegroundDispatch(HomeActivity.this, mPendingIntent, mFilters, null);
				}
			}
			if (!sharedPreferences.getBoolean("ISQR", false)) {
				qr.setVisibility(View.GONE);
			} else {
				qr.setVisibility(View.VISIBLE);
			}
			if (!sharedPreferences.getBoolean("ISPIN", false)) {
				pin.setVisibility(View.GONE);
			} else {
				pin.setVisibility(View.VISIBLE);
			}
			// The USB attach and detach receiver is registered only when iris is enabled, and
			// onDestroy unregisters it under the same ISIRIS condition.
			if (!sharedPreferences.getBoolean("ISIRIS", false)) {
				iris.setVisibility(View.GONE);
			} else {
				iris.setVisibility(View.VISIBLE);
				mUsbNotification = UsbNotification.getInstance(this);
				IntentFilter filter = new IntentFilter();
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				registerReceiver(mUsbReceiver, filter);
			}
		}
		// Runs on every resume, so a pending update prompt reappears each time the screen comes
		// back.
		checkfornewupdate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so that exception is caught and ignored here.
		if (true == sharedPreferences.getBoolean("ISIRIS", false)) {
			try {
				if (mUsbReceiver != null) {
					unregisterReceiver(mUsbReceiver);
				}
			} catch (Exception ep) {
				;
			}
		}
		if (this.receiver != null) {
			unregisterReceiver(this.receiver);
		}
	}

	/**
	 * If the camera is already granted, the scan starts now; otherwise the permission is requested
	 * and the REQUEST_CAMERA result starts the same scan.
	 */
	private void checkCameraPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
			integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
			integrator.setPrompt("Scan QR Code");
			if (sharedPreferences.getInt("CAMERA", 0) == 1) {
				integrator.setCameraId(1);
			}
			integrator.setOrientationLocked(false);
			integrator.setBeepEnabled(false);
			integrator.initiateScan();
		} else {
			requestCameraPermission(this);
		}
	}

	/**
	 * The Context is cast to Activity, so callers must pass an Activity. When the system says a
	 * rationale should be shown, the request waits for the dialog's OK button.
	 */
	private static void requestCameraPermission(final Context context) {
		if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
			new AlertDialog.Builder(context)
					.setMessage("")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions((Activity)context,
									new String[] {Manifest.permission.CAMERA},
									REQUEST_CAMERA);
						}
					})
					.show();
		} else {
			ActivityCompat.requestPermissions((Activity)context, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
		}
	}

	/**
	 * A granted location moves straight on to the storage check; otherwise the REQUEST_LOCATION
	 * result performs that step after the grant.
	 */
	private void checkLocationPermission(int requestCode){
		int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
		if(permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			checkFilePermission(REQUEST_WRITE_EXTERNAL_STORAGE);
		}
		else
		{
			requestLocationPermission(this, requestCode);
		}
	}

	/**
	 * Coarse and fine location are requested together under the given request code.
	 */
	private static void requestLocationPermission(final Context context, final int requestCode){
		if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
				Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			new AlertDialog.Builder(context)
					.setMessage("")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions((Activity)context,
									new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
									requestCode);
						}
					})
					.show();
		}
		else
		{
			ActivityCompat.requestPermissions((Activity)context,
					new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
					requestCode);
		}
	}

	/**
	 * Does nothing when external storage is not mounted or the write permission is already held.
	 */
	private void checkFilePermission(int requestCode) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				requestPermission(this, requestCode);
			}
		}
	}

	/**
	 * Requests write and read storage together; the code goes back to the
	 * REQUEST_WRITE_EXTERNAL_STORAGE case.
	 */
	private static void requestPermission(final Context context, final int requestCode){
		if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			new AlertDialog.Builder(context)
					.setMessage("")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions((Activity)context,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
											requestCode);
								}
							})
					.show();
		}
		else
		{
			ActivityCompat.requestPermissions((Activity)context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Only the first entry of grantResults is checked, so a request for coarse plus fine location
	 * counts as granted when coarse alone is granted. An empty array means the request was
	 * cancelled and counts as denied. The superclass is called only on denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(getApplicationContext(), "Storage Permission granted", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Storage Permission failed, try again", Toast.LENGTH_SHORT).show();
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
			case REQUEST_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(getApplicationContext(), "Location Permission granted", Toast.LENGTH_SHORT).show();
					checkFilePermission(REQUEST_WRITE_EXTERNAL_STORAGE);
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Location Permission failed, try again", Toast.LENGTH_SHORT).show();
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_TOKEN: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(getApplicationContext(), "Storage Permission granted and Session expired", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Storage Permission failed, try again", Toast.LENGTH_SHORT).show();
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
			case REQUEST_CAMERA: {
				// The camera case requires exactly one result, matching the single permission
				// asked for.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getApplicationContext(), "Camera Permission granted", Toast.LENGTH_SHORT).show();
					IntentIntegrator integrator = new IntentIntegrator(this);
					integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
					integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
					integrator.setPrompt("Scan QR Code");
					if (sharedPreferences.getInt("CAMERA", 0) == 1) {
						integrator.setCameraId(1);
					}
					integrator.setOrientationLocked(false);
					integrator.setBeepEnabled(false);
					integrator.initiateScan();
				} else {
					Toast.makeText(getApplicationContext(), "Camera Permission failed", Toast.LENGTH_SHORT).show();
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
		}

	}
	/**
	 * Runs only when AttendHelper reports a network. The installed versionName is compared to the
	 * store version as doubles: "1.2" against "1.3" prompts, but "1.10" parses as 1.1 and so ranks
	 * below "1.5".
	 */
	private void checkfornewupdate() {
		AttendHelper attendhelper = new AttendHelper(getApplicationContext());
		if (attendhelper.isNetworkAvailable()) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			currentversion = packageInfo.versionName;
			latestVersion = null;
			// The store page is read off the main thread; the comparison below runs once
			// VersionChecker has its result, which is null after a failure.
			new VersionChecker() {
				@Override
				protected void onPostExecute(String result) {
					latestVersion = result;
					// A dialog cannot be attached to an activity that is finishing, so the prompt
					// is skipped once the screen is closing.
					if (latestVersion != null && !isFinishing()) {
						if (Double.parseDouble(currentversion) < Double.parseDouble(latestVersion)) {
							// The full-screen dialog cannot be cancelled and its NO button is
							// hidden, so OK is the only way out; it opens the store page and
							// dismisses the dialog.
							final Dialog dialog = new Dialog(HomeActivity.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.versionupdatelayout);
							dialog.setCanceledOnTouchOutside(false);
							dialog.setCancelable(false);
							dialog.setTitle("New version is available");
							TextView txt_availversion = (TextView) dialog.findViewById(R.id.msg);
							LinearLayout buttonlayout = (LinearLayout) dialog.findViewById(R.id.button_layout);
							buttonlayout.setVisibility(View.VISIBLE);
							TextView txt_NO = (TextView) dialog.findViewById(R.id.cancel);
							TextView txt_yes = (TextView) dialog.findViewById(R.id.ok);
							txt_NO.setVisibility(View.GONE);
							txt_availversion.setText("Please update mACCESS to version " + latestVersion + " now.");
							dialog.show();
							txt_yes.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String playstoreurl = "https://play.google.com/store/apps/details?id=com.ixmenia";
									openBrowserIntent(playstoreurl);
									dialog.dismiss();
								}
							});
							txt_NO.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Opening the link fails with an exception when no app handles ACTION_VIEW, so the error is
	 * printed and the screen stays as it is.
	 */
	private void openBrowserIntent(String gotourl) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(gotourl));
			startActivity(browserIntent);
		} catch (Exception ep) {
			ep.printStackTrace();
		}
	}

	/**
	 * Reacts to any USB device being attached or detached. mUsbNotification is assigned in
	 * onResume just before this receiver is registered. Cancelling first leaves only one status
	 * notification showing at a time.
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				mUsbNotification.cancelNofitications();
				mUsbNotification.createNotification("IriShield is disconnected.");
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				mUsbNotification.cancelNofitications();
				mUsbNotification.createNotification("IriShield is connected.");
			}
		}
	};
}
