/*
 * Wraps a list of ReportData rows in the field rptlst.
 */
package com.ixmenia.model;

import java.util.List;

public class ReportDataList {
	public List<ReportData> rptlst;
}
