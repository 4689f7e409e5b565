/*
 * Mutable record of one access event: employee id, time, mode, entry flag, project, GPS position,
 * photo data and status.
 */
package com.ixmenia.model;

import java.sql.Timestamp;

public class Access {
	public int id;
	public String empid;
	public Timestamp time;
	public int mode;
	public int entry;
	public int project_id;
	public double gps_latitude;
	public double gps_longitude;
	public String photo;
	public String photoname;
	public int status;

}
