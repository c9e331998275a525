package MITI.bridges.bo.webintelligence.Import;

/**
 * A data provider of a document as the caller of the import knows it: its data source name is
 * used when the platform gives no details of the data source.
 */
public class WebiDocDataProvider {
	private final String id;
	private final String name;
	private final String dataSourceName;

	/**
	 * Every field is set once here. Any of them may be null.
	 */
	public WebiDocDataProvider(String id, String name, String dataSourceName) {
		this.id = id;
		this.name = name;
		this.dataSourceName = dataSourceName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}
}
