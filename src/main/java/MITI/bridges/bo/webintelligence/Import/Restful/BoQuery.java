package MITI.bridges.bo.webintelligence.Import.Restful;

import java.util.ArrayList;
import java.util.List;

/**
 * One query of a data provider. Equality is identity, so a query is a map key for itself only.
 */
public class BoQuery {
	private final String name;
	private final List<ResultObject> resultObjects = new ArrayList<>();
	private final List<ObjectReference> conditionObjects = new ArrayList<>();
	private String conditionExpression;

	public BoQuery(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<ResultObject> getResultObjects() {
		return resultObjects;
	}

	/**
	 * True only when the specification had a condition. Only then can the condition objects be
	 * non-empty.
	 */
	public boolean hasCondition() {
		return conditionExpression != null;
	}

	public List<ObjectReference> getConditionObjects() {
		return conditionObjects;
	}

	public String getConditionExpression() {
		return conditionExpression;
	}

	/**
	 * Package-private, so only the parser in this package sets the expression.
	 */
	void setConditionExpression(String conditionExpression) {
		this.conditionExpression = conditionExpression;
	}
}
