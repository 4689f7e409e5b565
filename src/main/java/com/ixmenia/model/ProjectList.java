/*
 * Holds a validity code, a message and a list of Project records.
 */
package com.ixmenia.model;

import java.util.List;

public class ProjectList {
	public int valid;
	public String msg;
	public List<Project> projects;
}
