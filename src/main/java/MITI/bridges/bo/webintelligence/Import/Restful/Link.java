package MITI.bridges.bo.webintelligence.Import.Restful;

import java.util.List;

/**
 * A merged dimension and the ids of the expressions that it merges.
 */
public class Link extends Expression {
	private final List<String> linkedIds;

	/**
	 * The list is kept as given, not copied. An id is empty when its linkedExpression had no id
	 * attribute.
	 */
	public Link(String id, String name, String qualification, String dataType, List<String> linkedIds) {
		super(id, name, qualification, dataType);
		this.linkedIds = linkedIds;
	}

	public List<String> getLinkedIds() {
		return linkedIds;
	}
}
