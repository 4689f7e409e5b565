/*
 * Shows a splash screen for three seconds while it sets up server and database state, then opens
 * HomeActivity. A background thread probes the server and stores the host under IP. If the local
 * database exists, a one-time access table update runs, gated by the DBUPDATED1 flag; otherwise
 * the database is created on another thread. The launch of HomeActivity runs on a timer and does
 * not wait for either thread to finish.
 */
package com.ixmenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixmenia.utils.DataBaseHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SplashActivity extends Activity {
        /**
         * Delay before HomeActivity opens, in milliseconds: 3000 is three seconds.
         */
        private static int SPLASH_TIME_OUT = 3000;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_splash);
                // The probe does network I/O, which Android does not allow on the main thread, so
                // it runs on its own thread; here its lasting effect is the stored IP.
                new Thread(new Runnable() {
                        public void run() {
                                isServerReachable(getApplicationContext());
                        }
                }).start();
                final DataBaseHelper myDbHelper = DataBaseHelper.getInstance(getApplicationContext());
                // An existing database only needs the one-time update; DBUPDATED1 keeps
                // update_access_table from running again until preferences are cleared.
                if (myDbHelper != null && myDbHelper.checkDataBase()) {
                        Log.i("DATABASE", "DB Already available, no need to copy");
                        SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                        boolean dbupdated = sharedPreferences.getBoolean("DBUPDATED1", false);
                        if (!dbupdated) {
                                myDbHelper.update_access_table();
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("DBUPDATED1", true);
                                editor.commit();
                        }
                } else {
                        // Database creation runs off the main thread and may still be running when
                        // the timer below opens the home screen.
                        new Thread(new Runnable() {
                                public void run() {
                                        loaddb(myDbHelper);
                                }
                        }).start();
                }

                // Posts to the main thread after SPLASH_TIME_OUT; finish keeps the splash screen
                // out of the back stack.
                new Handler().postDelayed(new Runnable() {

                        /*
                         * Showing splash screen with a timer, then opening the home screen
                         */

                        @Override
                        public void run() {
                                Intent homeIntent = new Intent();
                                homeIntent.setClass(getApplicationContext(), HomeActivity.class);
                                startActivity(homeIntent);
                                // close this activity
                                finish();

                        }
                }, SPLASH_TIME_OUT);

        }


        /**
         * Creates the database and turns an IOException into an Error, an unchecked throwable that
         * the calling thread does not catch.
         */
        private void loaddb(DataBaseHelper myDbHelper) {

                try {
                        myDbHelper.createDataBase();
                } catch (IOException ioe) {
                        throw new Error("Unable to create database");
                }
        }
        /**
         * Stores the server host under IP on every path, even with no network. It returns true
         * only when a request to the server address answers HTTP 200; any other status or any
         * exception returns false.
         */
        public static boolean isServerReachable(Context context) {

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null NetworkInfo means there is no active network, so no connection is
                // attempted.
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString("IP","portal.example/attend");
                editor.commit();

                if (netInfo != null && netInfo.isConnected()) {
                        try {
                                URL url = new URL("https://portal.example/attend");
                                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                                // getResponseCode sends the request and blocks until the status
                                // line arrives.
                                int code = urlc.getResponseCode();
                                urlc.disconnect();
                                if (code == HttpURLConnection.HTTP_OK) {
                                        editor.putString("IP","portal.example/attend");
                                        editor.commit();
                                        return true;
                                }
                                else{
                                        editor.putString("IP","portal.example/attend");
                                        editor.commit();
                                        return false;
                                }
                        } catch (MalformedURLException e1) {
                                editor.putString("IP","portal.example/attend");
                                editor.commit();
                                return false;
                        } catch (IOException e) {
                                editor.putString("IP","portal.example/attend");
                                editor.commit();
                                return false;
                        } catch (Exception ex){
                                editor.putString("IP","portal.example/attend");
                                editor.commit();
                                return false;
                        }

                } else {
                        editor.putString("IP","portal.example/attend");
                        editor.commit();
                        return false;
                }
        }


}
