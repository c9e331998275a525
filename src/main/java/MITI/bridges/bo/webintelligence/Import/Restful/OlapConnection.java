package MITI.bridges.bo.webintelligence.Import.Restful;

/**
 * The OLAP source of a data provider: for a BW connection, its cube and BEx query.
 */
public class OlapConnection {
	/**
	 * All fields start null and are set one by one through the setters.
	 */
	private String name;
	private String id;
	private String cubeName;
	private String bexQueryName;

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCubeName() {
		return cubeName;
	}

	public void setCubeName(String cubeName) {
		this.cubeName = cubeName;
	}

	public String getBexQueryName() {
		return bexQueryName;
	}

	public void setBexQueryName(String bexQueryName) {
		this.bexQueryName = bexQueryName;
	}
}
