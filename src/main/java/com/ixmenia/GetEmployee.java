/*
 * Parses the server's XML employee answer into the EmployeeList the caller passes in, setting its
 * msg and appending one Employee per Employee element. AsyncForceSync then passes the list to
 * DataBaseHelper.update_employee. Each field is read with EmployeeSend.text, which takes the first
 * matching descendant tag of the element or null.
 */
package com.ixmenia;

import android.content.Context;

import com.ixmenia.model.Employee;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the server's employee answer: its msg and one Employee for each Employee element.
 */
public class GetEmployee {
	Callback callback;
	Context context;

	public GetEmployee(Callback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	public EmployeeList process_xml(InputStream in, EmployeeList list) {
		try {
			Element root = EmployeeSend.parse(in);
			list.msg = EmployeeSend.text(root, "msg");
			// Employees are appended to any list already present, so an EmployeeList that already
			// holds employees gains more rather than being replaced.
			if (list.editemp == null) {
				list.editemp = new ArrayList<>();
			}
			NodeList nodes = root.getElementsByTagName("Employee");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				Employee emp = new Employee();
				// The server's empid becomes empcompid, the key that DataBaseHelper matches
				// employees on.
				emp.empcompid = EmployeeSend.text(node, "empid");
				emp.name = EmployeeSend.text(node, "name");
				emp.pin = EmployeeSend.text(node, "pin");
				emp.taguid = EmployeeSend.text(node, "tagid");
				emp.iristemplate = EmployeeSend.text(node, "iristemplate");
				// Integer.parseInt throws on a missing or non-numeric status tag. The catch then
				// makes the whole call return null, even though msg and earlier employees were
				// already set on the passed list.
				emp.status = Integer.parseInt(EmployeeSend.text(node, "datastatus"));
				emp.pinstatus = Integer.parseInt(EmployeeSend.text(node, "pinstatus"));
				emp.qrstatus = Integer.parseInt(EmployeeSend.text(node, "qrstatus"));
				emp.nfcstatus = Integer.parseInt(EmployeeSend.text(node, "nfcstatus"));
				emp.irisstatus = Integer.parseInt(EmployeeSend.text(node, "irisstatus"));
				list.editemp.add(emp);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}
}
