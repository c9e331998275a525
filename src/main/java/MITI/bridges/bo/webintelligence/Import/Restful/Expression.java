/*
 * Holds one dictionary entry with its id, name, qualification and data type, all fixed at
 * construction; Variable and Link extend it to add a formula or linked ids.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

/**
 * One entry of a data provider's dictionary.
 */
public class Expression {
	private final String id;
	private final String name;
	private final String qualification;
	private final String dataType;

	public Expression(String id, String name, String qualification, String dataType) {
		this.id = id;
		this.name = name;
		this.qualification = qualification;
		this.dataType = dataType;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getQualification() {
		return qualification;
	}

	public String getDataType() {
		return dataType;
	}
}
