package MITI.bridges.bo.webintelligence.Import.Restful;

/**
 * A result object of a query.
 */
public class ResultObject extends ObjectReference {

	/**
	 * Kept in a query's result objects, while plain ObjectReferences hold its condition objects.
	 */
	public ResultObject(String id, String name) {
		super(id, name);
	}
}
