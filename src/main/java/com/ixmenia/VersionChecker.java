/*
 * Downloads the store page whole into memory, with ten-second connect and read timeouts, and
 * decodes it as UTF-8. It then takes the first version number after the softwareVersion item
 * property. Any network or read exception, or a page without that pattern, gives null.
 */
package com.ixmenia;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's store page and returns the current version it shows, or null.
 */
public class VersionChecker extends AsyncTask<String, Void, String> {

	static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.ixmenia";

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(STORE_URL).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				page.write(buffer, 0, length);
			}
			in.close();
			// The group accepts only digits and dots, so a text such as 1.2.10 beta yields 1.2.10,
			// with the rest cut off.
			Matcher m = Pattern.compile("itemprop=\"softwareVersion\">\\s*([0-9.]+)").matcher(page.toString("UTF-8"));
			return m.find() ? m.group(1) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
