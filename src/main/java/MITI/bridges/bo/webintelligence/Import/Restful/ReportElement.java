package MITI.bridges.bo.webintelligence.Import.Restful;

/**
 * An element of a report, e.g. a table or a cell.
 */
public class ReportElement {
	private final String id;
	private final String name;
	private final String type;
	private final String featureId;
	private final String infoResource;

	/**
	 * Every field is set once here and never changes.
	 */
	public ReportElement(String id, String name, String type, String featureId, String infoResource) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.featureId = featureId;
		this.infoResource = infoResource;
	}
}
