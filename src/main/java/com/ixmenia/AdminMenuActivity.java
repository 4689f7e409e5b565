/*
 * Offers two buttons after login. Attendance starts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, so
 * an existing Home on the back stack is brought forward and the screens above it are cleared. The
 * iris setting button opens IrisSettingActivity. Both buttons finish this menu, so Back never
 * returns to it.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The screen after a login with iris on: attendance (the home screen) or the iris setting.
 */
public class AdminMenuActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_menu);
		findViewById(R.id.attendance_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), HomeActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		});
		findViewById(R.id.iris_setting_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), IrisSettingActivity.class));
				finish();
			}
		});
	}
}
