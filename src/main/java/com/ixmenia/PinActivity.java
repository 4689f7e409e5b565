/*
 * Reads a four-digit PIN from a passcode view and hands it on. When started with the IRISPIN
 * extra, it looks the PIN up in the local database and opens iris verification for the matching
 * user. Otherwise it passes the PIN and PIN mode to ReaderActivity. In every case the screen
 * finishes once a full PIN is entered.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmenia.utils.AttendHelper;
import com.ixmenia.utils.DataBaseHelper;

import in.arjsna.passcodeview.PassCodeView;

public class PinActivity extends Activity {
        TextView key1;
        TextView key2;
        TextView key3;
        TextView key4;
        Keyboard mKeyboard;
        /**
         * Set from the IRISPIN intent extra; it stays false when the extra is missing.
         */
        boolean is_irispin = false;
        String pin = null;
        /**
         * Latches after the first complete PIN, so later text changes cannot start a second
         * activity.
         */
        boolean isdetected = false;
        DataBaseHelper myDbHelper;
        SharedPreferences sharedPreferences;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_pin);
                TextView myTitle = (TextView) findViewById(R.id.myTitle);
                if (myTitle != null) {
                        Typeface myface = Typeface.createFromAsset(getAssets(), "font/Gotham-Bold.ttf");
                        if (myface != null)
                                myTitle.setTypeface(myface);
                }
                        // Shared database helper, used only for the PIN lookup in iris mode.
                        myDbHelper = DataBaseHelper.getInstance(getApplicationContext());
                        Intent intent = getIntent();
                        is_irispin = intent.getBooleanExtra("IRISPIN", false);

// pass a listener that will be called when text
// changes and input is completed
                PassCodeView passCodeView = (PassCodeView) findViewById(R.id.pass_code_view);
                passCodeView
                        .setOnTextChangeListener(new PassCodeView.TextChangeListener() {
                                @Override
                                public void onTextChanged(String text) {
                                        // Logs the literal word text, not the digits typed.
                                        Log.i("Passcode", "text");
                                        // The listener fires on every change, but only the moment
                                        // the entry reaches four characters, and only once,
                                        // triggers the handoff. For example, 1, 12 and 123 do
                                        // nothing, while 1234 proceeds.
                                        if (text.length() == 4 && !isdetected) {
                                                isdetected = true;
                                                pin = text;
                                                Intent intent = new Intent();
                                                // PIN and MODE are put on the intent for both
                                                // branches.
                                                intent.putExtra("PIN", pin);
                                                intent.putExtra("MODE", AttendHelper.PIN);
                                                if (is_irispin) {
                                                        // A null user ID means no employee has this PIN, so
                                                        // the screen closes with an error toast instead.
                                                        String usrid = myDbHelper.get_compid_employee_pin(pin);
                                                        if (usrid != null) {
                                                                intent.putExtra("USERID", usrid);
                                                                intent.setClass(getApplicationContext(), IrisCaptureVerifyActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                        } else {
                                                                Toast.makeText(getApplicationContext(), "Invalid PIN", Toast.LENGTH_SHORT).show();
                                                                finish();
                                                        }

                                                } else {
                                                        intent.setClass(getApplicationContext(), ReaderActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                }
                                        }

                                }
                        });
        }
}
