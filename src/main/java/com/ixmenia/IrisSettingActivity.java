/*
 * Stores the iris identification mode as four boolean preferences, one per radio button, and sets
 * only the checked one to true. On open, the radio group is restored from the flags in the order
 * PIN, NFC, QR, falling back to 1:N. Saving commits the flags, then starts HomeActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and closes this screen.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Chooses how an iris mark identifies the employee: by iris alone (IRIS1N), or 1:1 after a PIN,
 * an NFC card or a QR code; then opens the home screen.
 */
public class IrisSettingActivity extends Activity {
	RadioGroup iris_mode;
	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iris_setting);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		iris_mode = (RadioGroup) findViewById(R.id.iris_mode);
		// IRIS1N is never read here, so 1:N is shown whenever none of the three 1:1 flags is true,
		// as on a fresh install.
		if (sharedPreferences.getBoolean("IRIS11PIN", false)) {
			iris_mode.check(R.id.iris11pin);
		} else if (sharedPreferences.getBoolean("IRIS11NFC", false)) {
			iris_mode.check(R.id.iris11nfc);
		} else if (sharedPreferences.getBoolean("IRIS11QR", false)) {
			iris_mode.check(R.id.iris11qr);
		} else {
			iris_mode.check(R.id.iris1n);
		}
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checked = iris_mode.getCheckedRadioButtonId();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("IRIS1N", checked == R.id.iris1n);
				editor.putBoolean("IRIS11PIN", checked == R.id.iris11pin);
				editor.putBoolean("IRIS11NFC", checked == R.id.iris11nfc);
				editor.putBoolean("IRIS11QR", checked == R.id.iris11qr);
				// commit, unlike apply, writes synchronously, so the flags are stored before the
				// next screen opens.
				editor.commit();
				startActivity(new Intent(getApplicationContext(), HomeActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		});
	}
}
