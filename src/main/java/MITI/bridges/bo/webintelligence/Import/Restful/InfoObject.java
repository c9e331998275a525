/*
 * Holds one repository entry with eight string fields fixed at construction. The parser fills id,
 * cuid, name, description and type from the entry's attrs, title and updated from the entry's own
 * child elements, and author from the name inside its author element. Any field is null when that
 * part is absent, and updated stays as unparsed text.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

/**
 * An object of the platform's repository (infostore), e.g. a document, a universe or a connection.
 */
public class InfoObject {
	private final String id;
	private final String cuid;
	private final String name;
	private final String title;
	private final String description;
	private final String author;
	private final String updated;
	private final String type;

	public InfoObject(String id, String cuid, String name, String title, String description, String author,
			String updated, String type) {
		this.id = id;
		this.cuid = cuid;
		this.name = name;
		this.title = title;
		this.description = description;
		this.author = author;
		this.updated = updated;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getCuid() {
		return cuid;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getUpdated() {
		return updated;
	}

	public String getType() {
		return type;
	}
}
