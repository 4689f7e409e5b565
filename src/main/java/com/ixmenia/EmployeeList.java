package com.ixmenia;

import com.ixmenia.model.Employee;

import java.util.List;

/**
 * The server's employee answer: its msg and the employees it sent.
 */
public class EmployeeList {
	public String msg;
	public List<Employee> editemp;
}
