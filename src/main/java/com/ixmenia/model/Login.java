/*
 * Plain holder for a login reply: token, project flag, message and device id.
 */
package com.ixmenia.model;

public class Login {
	public String token;
	public boolean isproject;
	public String msg;
	public String deviceid;

}
