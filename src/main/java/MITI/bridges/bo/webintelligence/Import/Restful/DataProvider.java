/*
 * Holds one data provider as the parser builds it. The identity fields, the data source fields and
 * the query text are fixed at construction. The dictionary, properties and queries are mutable
 * collections that parsers fill through their getters. The data source's repository entry and OLAP
 * connection are set later through setters and stay null until then.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One data provider of a document: its data source, dictionary, properties and queries.
 */
public class DataProvider {
	private final String id;
	private final String name;
	private final String dataSourceId;
	private final String dataSourceCuid;
	private final String dataSourceType;
	private final String query;
	private final List<Expression> dictionary = new ArrayList<>();
	/**
	 * Filled from the data provider's property elements by key; a repeated key keeps the last
	 * value read.
	 */
	private final Map<String, String> properties = new HashMap<>();
	private final List<BoQuery> boQueries = new ArrayList<>();
	private InfoObject dataSourceInfo;
	private OlapConnection olapConnection;

	public DataProvider(String id, String name, String dataSourceId, String dataSourceCuid, String dataSourceType,
			String query) {
		this.id = id;
		this.name = name;
		this.dataSourceId = dataSourceId;
		this.dataSourceCuid = dataSourceCuid;
		this.dataSourceType = dataSourceType;
		this.query = query;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public String getDataSourceCuid() {
		return dataSourceCuid;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public String getQuery() {
		return query;
	}

	public InfoObject getDataSourceInfo() {
		return dataSourceInfo;
	}

	public void setDataSourceInfo(InfoObject dataSourceInfo) {
		this.dataSourceInfo = dataSourceInfo;
	}

	public OlapConnection getOlapConnection() {
		return olapConnection;
	}

	public void setOlapConnection(OlapConnection olapConnection) {
		this.olapConnection = olapConnection;
	}

	// The "duplicatedRows" property: whether the data provider keeps duplicate rows.
	public boolean getDuplicatedRows() {
		// Boolean.parseBoolean gives false when the property is missing or is anything other than
		// "true" (ignoring case), so an unread property reads as not keeping duplicate rows.
		return Boolean.parseBoolean(properties.get("duplicatedRows"));
	}

	public List<Expression> getDictionary() {
		return dictionary;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	// Never null: empty until the query specification is read.
	public List<BoQuery> getBoQueries() {
		return boQueries;
	}
}
