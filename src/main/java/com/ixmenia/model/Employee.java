/*
 * Mutable record of an employee and their credentials; for each of PIN, QR, NFC and iris it holds
 * an enable flag, a status code and the credential value.
 */
package com.ixmenia.model;

public class Employee {
	public String empcompid;
	public String name;
	public String designation;
	public int status;
	public String taguid;
	public String photo;
	public int entry;
	public int biotemplcount;
	public boolean is_bio;
	public boolean is_iristemplate;
	public boolean is_iris;
	public boolean is_nfc;
	public boolean is_pin;
	public boolean is_qr;
	public String iristemplate;
	public int irisstatus;
	public int nfcstatus;
	public int qrstatus;
	public int pinstatus;
	public String qr;
	public String pin;
	
}
