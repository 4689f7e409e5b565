package com.ixmenia;

import android.content.Context;
import android.os.AsyncTask;

import com.ixmenia.model.Login;
import com.ixmenia.utils.AttendHelper;

import org.w3c.dom.Element;

/**
 * Sends the login or device registration query and hands the server's answer, as a Login, to
 * the callback. A failed request hands on the Login without msg.
 */
public class AsyncLogin extends AsyncTask<MyLoginParams, Void, Login> {
	Callback callback;
	Context context;

	public AsyncLogin(Callback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	@Override
	protected Login doInBackground(MyLoginParams... params) {
		Login login = params[0].login;
		try {
			Element root = EmployeeSend.parse(AttendHelper.post(params[0].url, params[0].pair));
			login.token = EmployeeSend.text(root, "token");
			login.deviceid = EmployeeSend.text(root, "deviceid");
			login.isproject = "1".equals(EmployeeSend.text(root, "isproject"));
			login.msg = EmployeeSend.text(root, "msg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return login;
	}

	@Override
	protected void onPostExecute(Login login) {
		callback.run(login);
	}
}
