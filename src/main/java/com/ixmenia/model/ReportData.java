/*
 * One report row, with every field held as a string.
 */
package com.ixmenia.model;

public class ReportData {
	public String empid;
	public String empname;
	public String date;
	public String project;
	public String twh;
	public String first_in;
	public String last_out;
}
