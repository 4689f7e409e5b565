package com.ixmenia;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the msg of the server's answer to a sent list (employees or attendance logs).
 */
public class EmployeeSend {
	Callback callback;
	Context context;

	public EmployeeSend(Callback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	public String process_xml(InputStream in) {
		try {
			return text(parse(in), "msg");
		} catch (Exception e) {
			return null;
		}
	}

	static Element parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	/** The text of the first element of that tag under the parent, or null. */
	static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}
}
