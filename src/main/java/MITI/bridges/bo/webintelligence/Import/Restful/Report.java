/*
 * Holds one report with its id, name, reference, layout XML and element list, all fixed at
 * construction; only name, reference and XML have getters, and the list is stored as passed.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

import java.util.List;

/**
 * A report (page) of a document: its layout specification and its elements.
 */
public class Report {
	private final String id;
	private final String name;
	private final String reference;
	private final String xml;
	private final List<ReportElement> reportElements;

	public Report(String id, String name, String reference, String xml, List<ReportElement> reportElements) {
		this.id = id;
		this.name = name;
		this.reference = reference;
		this.xml = xml;
		this.reportElements = reportElements;
	}

	public String getName() {
		return name;
	}

	public String getReference() {
		return reference;
	}

	public String getXml() {
		return xml;
	}
}
