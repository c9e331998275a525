package MITI.bridges.bo.webintelligence.Import.Restful;

/**
 * An object that a query uses, by its data provider id (e.g. DP0.DO1) and name.
 */
public class ObjectReference {
	private final String id;
	private final String name;

	/**
	 * Both values come from XML attributes, so each is empty when its attribute is absent.
	 */
	public ObjectReference(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
