/*
 * Signs a user in to the attendance server and, on first use, registers the device. onCreate reads
 * the saved IP, Token and DeviceID preferences. When a device ID exists, the registration inputs
 * are hidden; when a token and a device ID both exist, it logs in at once with empty credentials.
 * process_login_url builds either the plain login query or the registration query, which adds
 * device details and a mode mask, and sends it through AsyncLogin. The callback either saves the
 * returned token and device ID and opens the next screen, or shows the failure message and clears
 * the stored token.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmenia.model.Login;
import com.ixmenia.utils.AttendHelper;

import java.util.TimeZone;

public class LoginActivity extends Activity {

        /**
         * Copies of the DeviceID, Token and IP preferences, read once in onCreate and sent by
         * process_login_url; a null deviceid means the device has not been registered yet.
         */
        String deviceid,token,ipaddress;
        EditText user = null;
        EditText pwd = null;
        EditText dvcnm = null;
        EditText dvcloc = null;
        /**
         * Holds the latest login reply; the AsyncLogin callback replaces it with the object it
         * receives.
         */
        Login login;
        SharedPreferences sharedPreferences;
        /**
         * Attendance mode choices, which are only shown and read while the device is unregistered.
         */
        CheckBox pin;
        CheckBox qr;
        CheckBox nfc;
        CheckBox iris;

        Button subbtn;
        TextView login_message;

        @Override
         protected void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_login);
                TextView myTitle = (TextView) findViewById(R.id.myTitle);
                if (myTitle != null) {
                        Typeface myface = Typeface.createFromAsset(getAssets(), "font/Gotham-Bold.ttf");
                        if (myface != null)
                                myTitle.setTypeface(myface);
                }
                user = (EditText)findViewById(R.id.usenm);
                pwd = (EditText)findViewById(R.id.pwd);
                dvcnm =(EditText)findViewById(R.id.dvcnm);
                dvcloc =(EditText)findViewById(R.id.dvcloc);

                pin = (CheckBox)findViewById(R.id.pinchk);
                qr = (CheckBox)findViewById(R.id.qrchk);
                nfc = (CheckBox)findViewById(R.id.nfchk);
                iris = (CheckBox)findViewById(R.id.irischk);
                TextView atnmode = (TextView) findViewById(R.id.atnmode);
                // PIN starts checked, so a new device has one mode selected unless the user clears
                // it.
                pin.setChecked(true);
                sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
                ipaddress = sharedPreferences.getString("IP", null);
                subbtn = (Button) findViewById(R.id.subbtn);
                 login_message = (TextView) findViewById(R.id.logintitle);

                token = sharedPreferences.getString("Token", null);
                deviceid = sharedPreferences.getString("DeviceID", null);
                // A registered device needs no name, location or modes, so those inputs and their
                // heading are hidden.
                if(deviceid != null){
                        dvcnm.setVisibility(View.GONE);
                        dvcloc.setVisibility(View.GONE);
                        pin.setVisibility(View.GONE);
                        qr.setVisibility(View.GONE);
                        nfc.setVisibility(View.GONE);
                        iris.setVisibility(View.GONE);

                        atnmode.setVisibility(View.GONE);
                }

                // Auto-login: with a saved token and device ID, the request sends empty username
                // and password and relies on the token. Every failure path clears Token, which
                // stops this from repeating on the next launch.
                if(token!=null && deviceid!=null){
                        process_login_url("","");

                }

                subbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Both fields must be non-empty before a request is made; a single
                                // space counts as input.
                                if(user.getText().toString().length() > 0 && pwd.getText().toString().length() > 0) {
                                        process_login_url(user.getText().toString(),pwd.getText().toString());
                                }
                                else
                                        Toast.makeText(getApplicationContext(), "Invalid Username and Password", Toast.LENGTH_LONG).show();
                        }
                });

        }//Oncreate function

        /**
         * Builds the request for the current device state and sends it. dvcflag records whether
         * the inputs passed validation. When it is false, builder stays null and the send below is
         * skipped, so builder is only read after it has been built.
         */
        private void process_login_url(String username,String password)
        {
                boolean dvcflag=true;
                Uri.Builder builder = null;
                // Registered device: only the credentials, device ID and token are sent.
                if(deviceid!=null){
                        builder = new Uri.Builder()
                                .appendQueryParameter("username", username)
                                .appendQueryParameter("password", password)
                                .appendQueryParameter("deviceid", deviceid)
                                .appendQueryParameter("token", token);
                        dvcflag = true;
                }else{
                        // DEVICENAME goes into this editor at once but is committed only with the
                        // other settings below; if no mode is checked, the editor is dropped and
                        // nothing is saved.
                        SharedPreferences.Editor editor=sharedPreferences.edit();
                        if(dvcnm.getText().length() > 0) {
                                editor.putString("DEVICENAME",dvcnm.getText().toString());
                                dvcflag = true;
                        }else{
                                Toast.makeText(getApplicationContext(),"Please input valid Device Name",Toast.LENGTH_SHORT).show();
                                dvcflag=false;
                        }
                        // The mode check only runs when the name has passed, so at most one toast
                        // is shown.
                        if(dvcflag && !pin.isChecked() && !qr.isChecked() && !nfc.isChecked() && !iris.isChecked() ){
                                Toast.makeText(getApplicationContext(),"Please select atleast one Attendance Mode",Toast.LENGTH_SHORT).show();
                                dvcflag=false;
                        }

                        if(true==dvcflag) {
                                // Model and maker are joined by a colon, and the release number is
                                // prefixed with Android.
                                String dvcmodel = Build.MODEL + ":" + Build.MANUFACTURER;
                                String dos="Android " + Build.VERSION.RELEASE;

                                editor.putBoolean("ISPIN",pin.isChecked());
                                editor.putBoolean("ISQR",qr.isChecked());
                                editor.putBoolean("ISNFC",nfc.isChecked());
                                editor.putBoolean("ISIRIS",iris.isChecked());
                                editor.putBoolean("ISFIRST",true);
                                // commit writes synchronously, so reading DEVICENAME just below
                                // returns the name entered above.
                                editor.commit();

                                String dvcname = sharedPreferences.getString("DEVICENAME", null);

                                // The default zone ID, such as Europe/London, is sent as the
                                // timezone parameter.
                                TimeZone tz=TimeZone.getDefault ();
                                String dloc;
                                if(dvcloc.getText().length() > 0) {
                                        dloc = dvcloc.getText().toString();
                                }
                                else{
                                        // An empty location is sent as NA rather than as an empty
                                        // value.
                                        dloc = "NA";
                                }

                                // Bit mask of the selected modes: pin=1, qr=2, nfc=4, iris=8. For
                                // example pin and nfc give 1|4 = 5, and all four give 15.
                                int dvcset = (pin.isChecked() ? 1 : 0) | (qr.isChecked() ? 2 : 0) | (nfc.isChecked() ? 4 : 0) | (iris.isChecked() ? 8 : 0);

                                builder = new Uri.Builder()
                                    .appendQueryParameter("username", username)
                                    .appendQueryParameter("password", password)
                                    .appendQueryParameter("deviceid", "0")
                                    .appendQueryParameter("token", token)
                                    .appendQueryParameter("dvcname", dvcname)
                                    .appendQueryParameter("dvcmodel", dvcmodel)
                                    .appendQueryParameter("dvcos", dos)
                                    .appendQueryParameter("timezone", tz.getID())
                                    .appendQueryParameter("dvcloc", dloc)
                                    .appendQueryParameter("dvcloc", dloc)
                                    .appendQueryParameter("dvcset", Integer.toString(dvcset));

                        }

                }

                // With no network, no request is made; the message is shown and Token is cleared
                // instead.
                boolean network_avail = new AttendHelper(getApplicationContext()).isNetworkAvailable();
                if(network_avail){
                        if(true==dvcflag) {
                                // getEncodedQuery joins the URL-encoded parameters, e.g.
                                // username=ann&password=x%20y&deviceid=7&token=t.
                                String query = builder.build().getEncodedQuery();

                                // Reads the host that the splash screen stores under IP, writes
                                // the same value back, and forms the URL from that host.
                                String ip = sharedPreferences.getString("IP", null);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("IP", ip);
                                editor.commit();

                                String MY_URL = "https://" + ip + "/admin/users/xmllogin.xml";

                                // A fresh Login travels in the params; the reply object handed to
                                // the callback replaces it.
                                login = new Login();
                                MyLoginParams myloginparam = new MyLoginParams(MY_URL, query, login);
                                // executeOnExecutor with the thread pool lets this task run
                                // alongside other AsyncTasks instead of waiting in the default
                                // serial queue. The callback uses runOnUiThread to move to the
                                // main thread before it reads the reply and changes views.
                                new AsyncLogin(new Callback() {

                                        @Override
                                        public void run(final Object result) {
                                                runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                                login = (Login) result;
                                                                // A null reply, or one without msg, is treated as a
                                                                // server error below.
                                                                if (login != null && login.msg != null) {
                                                                        // S means success, but a device ID is still required
                                                                        // before anything is stored.
                                                                        if (login.msg.equals("S")) {
                                                                                if (login.deviceid != null) {

                                                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                                        // The Token and DeviceID saved here are what
                                                                                        // onCreate uses to log in automatically next time.
                                                                                        editor.putString("Token", login.token);
                                                                                        editor.putString("DeviceID", login.deviceid);
                                                                                        if(login.isproject){
                                                                                                editor.putBoolean("ISPROJECT",true);
                                                                                        }
                                                                                        else{
                                                                                                editor.putBoolean("ISPROJECT",false);
                                                                                        }
                                                                                        editor.commit();
                                                                                        Intent intent = new Intent();

                                                                                        // The next screen depends on the ISIRIS value stored
                                                                                        // at registration: AdminMenuActivity when it is
                                                                                        // true, IrisSettingActivity otherwise. finish then
                                                                                        // removes the login screen from the back stack.
                                                                                        boolean isiris = sharedPreferences.getBoolean("ISIRIS",false);
                                                                                        if(isiris){
                                                                                                intent.setClass(getApplicationContext(), AdminMenuActivity.class);
                                                                                        }
                                                                                        else{
                                                                                                intent.setClass(getApplicationContext(), IrisSettingActivity.class);
                                                                                        }
                                                                                        startActivity(intent);
                                                                                        finish();
                                                                                } else {
                                                                                        Toast.makeText(getApplicationContext(), "Device ID null", Toast.LENGTH_SHORT).show();

                                                                                }
                                                                        } else {
                                                                                // Each known failure code maps to its own message;
                                                                                // any other code gets the generic server error.
                                                                                if (login.msg.equals("IP"))
                                                                                        login_message.setText("Login Failed, invalid parameter");
                                                                                else if (login.msg.equals("IPW"))
                                                                                        login_message.setText("Login Failed, invalid password");
                                                                                else if (login.msg.equals("IU"))
                                                                                        login_message.setText("Login Failed, invalid username");
                                                                                else if (login.msg.equals("ID"))
                                                                                        login_message.setText("Login Failed, invalid device");
                                                                                else if (login.msg.equals("TE"))
                                                                                        login_message.setText("Login Failed, Token Expired");
                                                                                else if (login.msg.equals("F"))
                                                                                        login_message.setText("Login Failed, Server Error, try again");
                                                                                else if (login.msg.equals("LO"))
                                                                                        login_message.setText("Login Failed, Device Limit is over, you can't add any more devices");
                                                                                else if (login.msg.equals("IE"))
                                                                                        login_message.setText("Internet not available, Please connect to network/internet");
                                                                                else
                                                                                        login_message.setText("Login Failed, Server Error, try again");

                                                                                // Clearing Token means the next launch shows this
                                                                                // form instead of retrying the token.
                                                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                                editor.putString("Token", null);
                                                                                editor.commit();
                                                                        }
                                                                } else {
                                                                        login_message.setText("Login Failed, Server Error, try again");
                                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                        editor.putString("Token", null);
                                                                        editor.commit();
                                                                }
                                                        }
                                                });
                                        }
                                }, LoginActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myloginparam);

                        }
                }
                else{
                        login_message.setText("Internet not available, Please connect to network/internet");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("Token", null);
                        editor.commit();
                }
        }

        /**
         * Inflates the login menu; returning true makes it show.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.login, menu);
                return true;
        }
}
