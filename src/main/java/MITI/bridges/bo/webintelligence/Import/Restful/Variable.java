/*
 * Adds the variable's formula text, read from its definition element, to the fields that a
 * dictionary entry has.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

/**
 * A document variable and its formula.
 */
public class Variable extends Expression {
	private final String definition;

	public Variable(String id, String name, String qualification, String dataType, String definition) {
		super(id, name, qualification, dataType);
		this.definition = definition;
	}

	public String getDefinition() {
		return definition;
	}
}
