/*
 * Plain record pairing a project's integer id with its name.
 */
package com.ixmenia.model;

public class Project {
	public int id;
	public String name;
}
