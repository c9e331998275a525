/*
 * Imports one report document from a remote server into a MIRStoreModel, with every fetch going
 * through the REST client. A login call must come before importDocument. importDocument sets the
 * model properties, creates the report and packages, then pulls data providers, variables, linked
 * dimensions and report pages, turning each into MIR objects. Data provider columns and connection
 * features are registered by their server id in dsdpFeatures, and query filters and links later
 * resolve their sources through that map, so the order of steps in importDocument matters. The
 * per-document maps are never cleared, so they accumulate if importDocument runs twice on one
 * instance.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

import MITI.MIRException;
import MITI.bridges.bo.atom.AtomEntry;
import MITI.bridges.bo.atom.AtomParser;
import MITI.bridges.bo.atom.BoAttributes;
import MITI.bridges.bo.common.ConnectionList;
import MITI.bridges.bo.common.XmlParser;
import MITI.bridges.bo.webintelligence.Import.MIRBoWebIntelligenceImport;
import MITI.bridges.bo.webintelligence.Import.WebiDocDataProvider;
import MITI.bridges.bridgelib.BackupStorage;
import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.bridges.datatypelib.MIRDataStoreVersion;
import MITI.bridges.datatypelib.MIRDataTypeConverter;
import MITI.bridges.javabridge.JavaBridge;
import MITI.messages.MIRBoWebIntelligenceCommon.MBI_BOWEB;
import MITI.messages.MIRModelBridge.BLIB;
import MITI.sdk.MIRBaseType;
import MITI.sdk.MIRBaseTypeList;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRCondition;
import MITI.sdk.MIRConnectionClassifier;
import MITI.sdk.MIRConnectionFeature;
import MITI.sdk.MIRDataAttribute;
import MITI.sdk.MIRDataSet;
import MITI.sdk.MIRDate;
import MITI.sdk.MIRDerivedType;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRMetadataOrigin;
import MITI.sdk.MIRReport;
import MITI.sdk.MIRReportAttribute;
import MITI.sdk.MIRReportAxis;
import MITI.sdk.MIRReportBlock;
import MITI.sdk.MIRReportChart;
import MITI.sdk.MIRReportDataSet;
import MITI.sdk.MIRReportField;
import MITI.sdk.MIRReportItem;
import MITI.sdk.MIRReportList;
import MITI.sdk.MIRReportMatrix;
import MITI.sdk.MIRReportPage;
import MITI.sdk.MIRReportPageBody;
import MITI.sdk.MIRReportPageFooter;
import MITI.sdk.MIRReportPageHeader;
import MITI.sdk.MIRReportRectangle;
import MITI.sdk.MIRReportTable;
import MITI.sdk.MIRReportText;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreModel;
import MITI.sdk.MIRType;
import MITI.util.DateUtil;
import MITI.util.log.MIRLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the client, the model under construction and the id-keyed lookup maps that link the import
 * steps together; the import methods assume importDocument has created the model, report and data
 * type converter first.
 */
public class WebIntelligenceRestfulImport {

	/**
	 * May be null; setModelProperties then builds the metadata origin through JavaBridge instead.
	 */
	private MIRBoWebIntelligenceImport mainBridge = null;
	/**
	 * Created by the first login call and reused by later ones; every fetch dereferences it, so a
	 * login must run before importDocument.
	 */
	private BoRestfulClient boClient = null;
	/**
	 * Created on demand in setModelProperties; the store connection, type and data set helpers all
	 * assume it is already set.
	 */
	private MIRStoreModel model = null;
	/**
	 * Caches base types by name, so getBaseType adds each base type to the model only once.
	 */
	private Map<String, MIRBaseType> baseTypes = new HashMap<>();
	/**
	 * Created in importDocument; getReportDataSet and importReportPage read it, so they only work
	 * after that assignment.
	 */
	private MIRReport report = null;
	/**
	 * Set in importDocument before any data provider is imported, because importDataType
	 * dereferences it for every column, variable, link and formula.
	 */
	private MIRDataTypeConverter dataTypeConverter = null;
	private String bo_documentId;

	private Map<String, MIRFeature> dsdpFeatures = new HashMap<>(); // BO feature Id -> MIR feature: data source or
																	// data provider resultObject
	private Map<String, MIRDataSet> dataProviders = new HashMap<>();
	/**
	 * Keyed by the full expression text, so the same formula used in several cells maps to one
	 * shared attribute.
	 */
	private Map<String, MIRFeature> formulas = new HashMap<>();
	/**
	 * Variable id to its report attribute; importVariables fills it and importLinks reads it when
	 * a linked id is not a data provider feature, so variables must be imported before links.
	 */
	private Map<String, MIRFeature> variableFeatures = new HashMap<>();
	private Map<BoQuery, MIRCondition> conditions = new HashMap<>(); // BoQuery -> corresponding MIR condition
	/**
	 * Ties each query filter condition to the store connection of its data provider, so
	 * processQueryFilter can create connection features for filter objects that no column or query
	 * registered.
	 */
	private Map<MIRCondition, MIRStoreConnection> condition2connection = new HashMap<>();

	/**
	 * Collects the data sets of "fhsql" data providers with their store connection; the query
	 * import is skipped for those providers.
	 */
	private Map<MIRClassifier, MIRStoreConnection> sqlDataProviders = new HashMap<>();

	/**
	 * Set in importDocument; getDocumentVariables returns an empty list rather than null, while
	 * links and reports below can be null when their XML cannot be parsed.
	 */
	private List<Variable> variables = null;
	private List<Link> links = null;
	private List<Report> reports = null;

	/**
	 * Looked up by connection string to assign a system type to each new store connection.
	 */
	private ConnectionList connectionList = null;
	/**
	 * Supplied by the caller of importDocument and may be null; getWebiDocDataProvider then finds
	 * nothing.
	 */
	private List<WebiDocDataProvider> webiDocDataProviders = null;

	/**
	 * The trailing Z is a quoted literal, not a zone pattern, which is why the constructor sets
	 * the formatter's zone to UTC explicitly.
	 */
	private final static String INFOOBJECT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Static, so each new instance's constructor replaces the shared formatter; only
	 * setModelProperties uses it.
	 */
	private static SimpleDateFormat dateFormat = null;

	private MIRLogger logger;
	private BackupStorage fileStorage;

	/**
	 * Literal tags used to cut the query text out of the raw data provider XML before that XML is
	 * parsed.
	 */
	private static final String TAG_START_QUERY = "<query>";
	private static final String TAG_END_QUERY = "</query>";

	/**
	 * Only stores collaborators and prepares the UTC date formatter and backup storage; no server
	 * call happens until a login.
	 */
	public WebIntelligenceRestfulImport(MIRBoWebIntelligenceImport mainBridge, ConnectionList connectionList) {
		this.mainBridge = mainBridge;
		this.connectionList = connectionList;

		dateFormat = new SimpleDateFormat(INFOOBJECT_DATE_FORMAT);
		dateFormat.setTimeZone(DateUtil.getUtcTimeZone());

		logger = MIRLogger.getLogger();
		fileStorage = new BackupStorage(null, false, logger);
	}

	/**
	 * Creates the client on the first call, logs the server build when the about document is
	 * non-empty, then authenticates with the credentials; the build value is only logged and does
	 * not change later behavior.
	 */
	public void login(String url, String username, String password, String authtype) throws MIRException {

		if (boClient == null) {
			boClient = new BoRestfulClient(url, fileStorage, logger);
		}

		String about = boClient.getAbout();
		if (about != null && about.length() > 0) {
			Document aboutDocument = XmlParser.parseXMLString(about);
			Element aboutNode = aboutDocument.getDocumentElement();
			String buildVersion = XmlParser.getXmlElementValue(aboutNode, "build");

			MBI_BOWEB.DETECTED_SERVER_VERSION.log(buildVersion);
		}

		boClient.login(username, password, authtype);

	}

	/**
	 * Token variant of login with the same steps: lazy client creation, build logging, then
	 * authentication with the token.
	 */
	public void login(String url, String token) throws MIRException {

		if (boClient == null) {
			boClient = new BoRestfulClient(url, fileStorage, logger);
		}

		String about = boClient.getAbout();
		if (about != null && about.length() > 0) {
			Document aboutDocument = XmlParser.parseXMLString(about);
			Element aboutNode = aboutDocument.getDocumentElement();
			String buildVersion = XmlParser.getXmlElementValue(aboutNode, "build");

			MBI_BOWEB.DETECTED_SERVER_VERSION.log(buildVersion);
		}

		boClient.login(token);

	}

	/**
	 * Does nothing when no login ever created the client.
	 */
	public void logout() {
		if (boClient != null) {
			boClient.logout();
		}
	}

	/**
	 * The first registration for an id wins and later ones are ignored. For example,
	 * importDataProvider registers dictionary column DP6.A90 before importing queries, so a
	 * connection feature created later for a result object with the same full id does not replace
	 * the column in the map.
	 */
	private void storeDsDpFeature(String featureId, MIRFeature dbFeature) {
		if (!dsdpFeatures.containsKey(featureId)) {
			dsdpFeatures.put(featureId, dbFeature);
		}
	}

	/**
	 * Returns null for an unknown id; callers then try variables or create a connection feature
	 * instead.
	 */
	private MIRFeature getDsDpFeature(String featureId) {
		return dsdpFeatures.get(featureId);
	}

	/**
	 * Builds the lineage text for one filter object: (null, "State") gives "[State]" and ("Sales",
	 * "State") gives "[Sales].[State]".
	 */
	private String formatObjectName(String containerName, String objectName) {
		String retVal = null;
		if (containerName == null)
			retVal = String.format("[%s]", objectName);
		else
			retVal = String.format("[%s].[%s]", containerName, objectName);
		return retVal;
	}

	/**
	 * Fetches the query specification XML for one data provider and hands it to
	 * BoXmlParser.parseQuerySpec, which updates the given data provider in place.
	 */
	private void getDataProviderSpecification(String bo_documentId, DataProvider dataProvider) throws MIRException {
		String dataProviderId = dataProvider.getId();

		String specstr = boClient.getDataProviderSpecification(bo_documentId, dataProviderId);

		BoXmlParser.parseQuerySpec(dataProvider, specstr);
	}

	/**
	 * Looks up the data source by id first and by cuid only when the id is empty. When a fetch
	 * fails, or the provider has neither id nor cuid, it logs and returns, leaving the data source
	 * info unset; findOrCreateStoreConnection then falls back to the provider's own type code.
	 */
	private void getDataSourceInfo(DataProvider dataProvider) throws MIRException {
		String dataSourceId = dataProvider.getDataSourceId();
		String dataSourceCuid = dataProvider.getDataSourceCuid();

		String xmlObjectDetails = null;

		if (dataSourceId != null && dataSourceId.isEmpty() == false) {
			try {
				xmlObjectDetails = boClient.getObjectInfoById(dataSourceId);
			} catch (MIRException e) {
				MBI_BOWEB.NO_DATASOURCE_DETAILS.log(e, dataSourceId, dataProvider.getName());
				return;
			}
		} else if (dataSourceCuid != null && dataSourceCuid.isEmpty() == false) {
			try {
				xmlObjectDetails = boClient.getObjectInfoByCuid(dataSourceCuid);
			} catch (MIRException e) {
				MBI_BOWEB.NO_DATASOURCE_DETAILS.log(e, dataSourceCuid, dataProvider.getName());
				return;
			}
		} else {
			String errMessage = "Data provider '%s' (%s) is not based on a datasource";
			errMessage = String.format(errMessage, dataProvider.getName(), dataProvider.getId());
			BLIB.DBG_DEBUG.log(errMessage);

			MBI_BOWEB.NO_DATASOURCE_DETAILS.log("", dataProvider.getName());
			return;
		}

		// Stays false only when the returned XML cannot be parsed, which gets its own log entry
		// below.
		boolean rest_ok = false;
		Document objectDetailsDoc = XmlParser.parseXMLString(xmlObjectDetails);
		if (objectDetailsDoc != null) {
			InfoObject infoObject = BoXmlParser.parseInfoObject(objectDetailsDoc);

			dataProvider.setDataSourceInfo(infoObject);

			if (infoObject != null) {
				String type = infoObject.getType();
				// Only data sources of type CommonConnection get an OlapConnection; the others
				// keep it null, and findOrCreateConnectionFeature then names classifiers after the
				// result objects themselves.
				if (type.equals("CommonConnection")) {
					String universeId = infoObject.getId();
					OlapConnection olapConnection = getOlapConnectionProperties(universeId);
					dataProvider.setOlapConnection(olapConnection);
				}
			}

			rest_ok = true;
		}

		if (rest_ok == false) {
			if (dataSourceId != null && dataSourceId.isEmpty() == false) // datasource specified by id
			{
				MBI_BOWEB.NO_DATASOURCE_DETAILS.log(dataSourceId, dataProvider.getName());
			} else if (dataSourceCuid != null && dataSourceCuid.isEmpty() == false) {
				MBI_BOWEB.NO_DATASOURCE_DETAILS.log(dataSourceCuid, dataProvider.getName());
			}
		}
	}

	/**
	 * Reads the connection's name and id from a CMS query and returns null when no entry comes
	 * back. Cube and query names are filled only for the two provider captions tested below:
	 * BW_INFOPROVIDER sets the cube from CATALOG with an empty query name, and BW_QUERY sets the
	 * cube from CATALOG and the query from CUBE. Any other caption or type returns the object with
	 * only name and id set.
	 */
	private OlapConnection getOlapConnectionProperties(String connectionUniverseId) throws MIRException {

		OlapConnection retVal = null;

		AtomEntry olapEntry = boClient.cmsQueryOlapConnectionProperties(connectionUniverseId);

		if (olapEntry != null) {
			retVal = new OlapConnection();

			String universeName = olapEntry.getAttributeValue("SI_NAME");
			String universeId = olapEntry.getAttributeValue("SI_ID");
			retVal.setName(universeName);
			retVal.setId(universeId);

			// properties
			String connectionStringPairs = null;

			String rawConnectionType = olapEntry.getAttributeValue("SI_PROVIDER_CAPTION");

			if ("SAP Business Warehouse".equals(rawConnectionType)
					|| "SAP BW (incl. BW/4HANA and S/4HANA)".equals(rawConnectionType)) {
				String universeType = olapEntry.getAttributeValue("SI_CONNECTION_TYPE");
				connectionStringPairs = olapEntry.getAttributeValue("SI_CONNECTION_PARAMETERS");

				BoAttributes boAttributeList = AtomParser.parseAttributes(connectionStringPairs);

				if (boAttributeList != null) {
					String catalog = boAttributeList.getAttributeValue("CATALOG");
					String cube = boAttributeList.getAttributeValue("CUBE");

					boolean isBEx = universeType.equals("BW_INFOPROVIDER") || universeType.equals("BW_QUERY");

					if (isBEx) {
						if (universeType.equals("BW_INFOPROVIDER")) {
							retVal.setCubeName(catalog); // BW Cube
							retVal.setBexQueryName("");
						} else if (universeType.equals("BW_QUERY")) {
							retVal.setCubeName(catalog); // BW Cube
							retVal.setBexQueryName(cube); // BEx Query
						}
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Lists the document's data providers, then fetches each one's details, specification and data
	 * source. Throws MIRException when the list is null or empty, cannot be parsed, or has no
	 * dataprovider elements. Throws IllegalArgumentException when a detail fetch returns nothing.
	 * Entries without an id are skipped, and a detail that fails to parse is logged and left out
	 * of the result.
	 */
	private List<DataProvider> getDocumentDataProviders(String bo_documentId) throws MIRException {
		String xmlDataProviders = boClient.getDataProviders(bo_documentId);

		DataProvider dataProvider = null;

		NodeList dataProviderList = null;
		if (xmlDataProviders != null && xmlDataProviders.isEmpty() == false) {
			Document dataProvidersDoc = XmlParser.parseXMLString(xmlDataProviders);
			if (dataProvidersDoc == null) {
				throw new MIRException(
						MBI_BOWEB.CANNOT_PARSE_DATA_PROVIDERS.getMessage(bo_documentId, xmlDataProviders));
			}

			dataProviderList = dataProvidersDoc.getElementsByTagName("dataprovider");
			if (XmlParser.isEmpty(dataProviderList)) {
				String errorMessage = String.format("Unable to find data providers for document'%s'", bo_documentId);
				throw new MIRException(errorMessage);
			}

			List<DataProvider> retVal = new ArrayList<>();

			int nDP = dataProviderList.getLength();
			for (int i = 0; i < nDP; i++) {
				Element dataProviderNode = (Element) dataProviderList.item(i);

				String dataProviderId = XmlParser.getXmlElementValue(dataProviderNode, "id");
				if (XmlParser.isEmpty(dataProviderId))
					continue;

				String xmlDataProvider = boClient.getDataProvider(bo_documentId, dataProviderId);
				if (xmlDataProvider == null || xmlDataProvider.isEmpty()) {
					throw new IllegalArgumentException("No data provider XML!");
				}

				// Takes the text between the first query tags, removes it from the XML and
				// unescapes it separately, so the query needs no XML escaping to survive parsing.
				// For "<dp><query>SELECT a</query></dp>", startIndex is 4, the text starts at 11,
				// endIndex is 19, and the query is "SELECT a". A tag at offset 0 fails the > 0
				// test and is not extracted.
				String query = null;
				int startIndex = xmlDataProvider.indexOf(TAG_START_QUERY);
				int endIndex = xmlDataProvider.indexOf(TAG_END_QUERY);
				if (startIndex > 0 && endIndex > 0) {
					String queryCDATA = xmlDataProvider.substring(startIndex + TAG_START_QUERY.length(), endIndex);
					xmlDataProvider = xmlDataProvider.replace(queryCDATA, "");
					query = boClient.unescapeXml(queryCDATA);
				}

				dataProvider = BoXmlParser.parseDataProviderXml(xmlDataProvider, query);
				if (dataProvider != null) {
					// Specification and data source info are both needed on the data provider
					// before it is returned, because importDataProvider reads its queries,
					// dictionary, source cuid and OLAP connection.
					getDataProviderSpecification(bo_documentId, dataProvider);
					getDataSourceInfo(dataProvider);

					retVal.add(dataProvider);
				} else {
					MBI_BOWEB.DATAPROVIDER_PARSE_FAILED.log(dataProviderId, bo_documentId);
				}
			}

			return retVal;
		}

		throw new MIRException(MBI_BOWEB.CANNOT_RETRIEVE_DATA_PROVIDERS.getMessage(bo_documentId));
	}

	/**
	 * Returns an empty list when the variables XML is missing, unparseable or has no variable
	 * elements; otherwise it makes one extra fetch per variable id and adds each parsed result.
	 */
	private List<Variable> getDocumentVariables(String bo_documentId) throws MIRException {
		Variable variable;
		String xmlVariables = boClient.getDocumentVariables(bo_documentId);

		List<Variable> retVal = new ArrayList<>();

		Document variablesDoc = XmlParser.parseXMLString(xmlVariables);
		if (variablesDoc == null) {
			String errMessage = String.format("Could not parse document variables (could be missing)");
			BLIB.DBG_DEBUG.log(errMessage);
			return retVal;
		}

		NodeList varList = variablesDoc.getElementsByTagName("variable");
		if (XmlParser.isEmpty(varList)) {
			String errMessage = String.format("The document has no variables");
			BLIB.DBG_DEBUG.log(errMessage);
			return retVal;
		}

		int n = varList.getLength();
		for (int i = 0; i < n; i++) {
			Element varNode = (Element) varList.item(i);

			String varId = XmlParser.getXmlElementValue(varNode, "id");
			String xmlVariableSpec = boClient.getDocumentVariable(bo_documentId, varId);

			variable = BoXmlParser.parseVariableXml(xmlVariableSpec);
			retVal.add(variable);
		}

		return retVal;
	}

	/**
	 * Returns null, not an empty list, when the links XML is missing or has no link elements;
	 * importLinks handles both cases. Link entries without an id, or whose detail does not parse,
	 * are skipped.
	 */
	private List<Link> getDocumentLinks(String bo_documentId) throws MIRException {
		String xmlLinks = boClient.getDocumentLinks(bo_documentId);

		Document linksDoc = XmlParser.parseXMLString(xmlLinks);
		if (linksDoc == null) {
			String errMessage = String.format("Could not parse document linked dimensions (could be missing)");
			BLIB.DBG_DEBUG.log(errMessage);
			return null;
		}

		NodeList linkList = linksDoc.getElementsByTagName("link");
		if (XmlParser.isEmpty(linkList)) {
			String errMessage = String.format("The document has no linked dimensions");
			BLIB.DBG_DEBUG.log(errMessage);
			return null;
		}

		List<Link> retVal = new ArrayList<>();

		int n = linkList.getLength();
		for (int i = 0; i < n; i++) {
			Element linkNode = (Element) linkList.item(i);

			String id = XmlParser.getXmlElementValue(linkNode, "id");
			if (XmlParser.isEmpty(id))
				continue;

			String xmlLink = boClient.getDocumentLink(bo_documentId, id);
			Link link = BoXmlParser.parseLinkXml(xmlLink);
			if (link != null) {
				retVal.add(link);
			}
		}

		return retVal;
	}

	/**
	 * Returns null when the report list cannot be parsed. Each report gets its element list and
	 * layout specification. A layout fetch that fails or returns null is logged, and the report is
	 * still added with a null specification, so importReportPage creates an empty page for it.
	 */
	private List<Report> getDocumentReports(String bo_documentId) throws MIRException {
		String xmlDocReports = boClient.getDocumentReports(bo_documentId);

		Document reportsXml = XmlParser.parseXMLString(xmlDocReports);
		if (reportsXml == null) {
			String errMessage = String.format("Could not parse document reports (could be missing)");
			BLIB.DBG_DEBUG.log(errMessage);
			return null;
		}

		NodeList reportsNodesList = reportsXml.getElementsByTagName("report");

		List<Report> retVal = new ArrayList<>();

		for (int i = 0; i < reportsNodesList.getLength(); i++) {
			Element reportNode = (Element) reportsNodesList.item(i);

			String id = XmlParser.getXmlElementValue(reportNode, "id");
			String name = XmlParser.getXmlElementValue(reportNode, "name");
			String ref = XmlParser.getXmlElementValue(reportNode, "reference");

			List<ReportElement> reportElements = getDocumentReportElements(bo_documentId, id);

			String reportLayoutSpec = null;
			try {
				reportLayoutSpec = boClient.getDocumentReport(bo_documentId, id);
				if (reportLayoutSpec == null)
					MBI_BOWEB.CANNOT_RETRIEVE_REPORT_LAYOUT_SPECIFICATION.log(name);
			} catch (MIRException e) {
				MBI_BOWEB.CANNOT_RETRIEVE_REPORT_LAYOUT_SPECIFICATION.log(e, name);
			}

			retVal.add(new Report(id, name, ref, reportLayoutSpec, reportElements));
		}

		return retVal;
	}

	/**
	 * Reads id, name, reference and the type attribute of every element; infoResource is null for
	 * every element built here.
	 */
	private List<ReportElement> getDocumentReportElements(String bo_documentId, String bo_reportId)
			throws MIRException {
		String xmlDocReportElements = boClient.getDocumentReportElements(bo_documentId, bo_reportId);

		Document reportElementsXml = XmlParser.parseXMLString(xmlDocReportElements);
		if (reportElementsXml == null) {
			String errMessage = String.format("Could not parse report reportelements (could be missing)");
			BLIB.DBG_DEBUG.log(errMessage);
			return null;
		}

		NodeList reportElementsNodesList = reportElementsXml.getElementsByTagName("element");

		List<ReportElement> retVal = new ArrayList<>();

		for (int i = 0; i < reportElementsNodesList.getLength(); i++) {
			Element elementNode = (Element) reportElementsNodesList.item(i);

			String id = XmlParser.getXmlElementValue(elementNode, "id");
			String name = XmlParser.getXmlElementValue(elementNode, "name");
			String type = elementNode.getAttribute("type");
			String featureId = XmlParser.getXmlElementValue(elementNode, "reference");

			String infoResource = null;

			retVal.add(new ReportElement(id, name, type, featureId, infoResource));
		}

		return retVal;
	}

	/**
	 * Both the object info and the extended properties must parse, or a MIRException stops the
	 * import. The last modification time is parsed with the UTC formatter set up in the
	 * constructor. The extended properties are read by lowercase keys, and the document version is
	 * stored as the format version of the metadata origin.
	 */
	private void setModelProperties(String bo_documentId) throws MIRException {
		Document documentPropertiesDoc;
		String xmlDocumentProperties = boClient.getObjectInfoById(bo_documentId);
		documentPropertiesDoc = XmlParser.parseXMLString(xmlDocumentProperties);
		if (documentPropertiesDoc == null) {
			String errMessage = String.format("Failed to obtain document properties: %s", bo_documentId);
			throw new MIRException(errMessage);
		}

		// Creating the model here makes this the first step importDocument must run, since every
		// later step adds to the model.
		if (model == null) {
			model = new MIRStoreModel();
		}

		InfoObject infoObject = BoXmlParser.parseInfoObject(documentPropertiesDoc);
		String author = infoObject.getAuthor();
		model.setAuthor(author);

		String title = infoObject.getTitle();
		MIRBoWebIntelligenceImport.setModelProperty(model, model, "Title", title);

		Date lastModificationDate = DateUtil.parseDate(infoObject.getUpdated(), dateFormat);
		MIRDate modificationTime = new MIRDate(lastModificationDate);
		model.setModificationTime(modificationTime);

		String documentName = infoObject.getName();
		String description = infoObject.getDescription();
		String docCuid = infoObject.getCuid();

		Map<String, String> properties = null;
		Document extendedPropertiesDoc;
		String xmlExtendedProperties = boClient.getDocumentProperties(bo_documentId);
		extendedPropertiesDoc = XmlParser.parseXMLString(xmlExtendedProperties);
		if (extendedPropertiesDoc == null) {
			String errMessage = String.format("Failed to obtain document extended properties: %s", bo_documentId);
			throw new MIRException(errMessage);
		}

		properties = BoXmlParser.parseDocumentProperties(extendedPropertiesDoc);
		MIRBoWebIntelligenceImport.setModelProperty(model, model, "Last Refresh Date", properties.get("lastrefreshdate"));
		MIRBoWebIntelligenceImport.setModelProperty(model, model, "Last Refresh Duration", properties.get("lastrefreshduration"));
		MIRBoWebIntelligenceImport.setModelProperty(model, model, "Locale", properties.get("locale"));
		MIRBoWebIntelligenceImport.setModelProperty(model, model, "Keywords", properties.get("keywords"));

		// A main bridge is preferred as the origin source; without one the origin is generated
		// from the import class itself.
		MIRMetadataOrigin origin = null;
		if (mainBridge != null) {
			origin = mainBridge.generateMetadataOrigin();
		} else {
			origin = JavaBridge.generateMetadataOrigin(MIRBoWebIntelligenceImport.class);
		}

		origin.setFormatVersion(properties.get("documentversion"));

		model.addMetadataOrigin(origin);

		MBI_BOWEB.STS_OPEN_DOC_SUCCESS.log(documentName);

		model.setName(documentName);
		model.setDescription(description);
		model.setNativeType("WebIntelligence Document");
		model.setStoreType((byte) 4);
		model.setNativeId(docCuid);
	}

	/**
	 * Looks the classifier up by name on the connection and adds a new one when it is missing, so
	 * result objects from the same cube, query or name share one classifier.
	 */
	private MIRConnectionClassifier findOrCreateConnectionClassifier(MIRStoreConnection conn, String className) {
		MIRConnectionClassifier retVal = conn.getConnectionClassifier(className);
		if (retVal == null) {
			retVal = new MIRConnectionClassifier();
			retVal.setName(className);
			conn.addConnectionClassifier(retVal);
		}

		return retVal;
	}

	/**
	 * Linear scan that matches the BO feature id against each feature's external id, casting every
	 * feature to MIRConnectionFeature; returns null when none match.
	 */
	private MIRConnectionFeature findConnectionFeatureById(MIRConnectionClassifier connClassifier,
			String boFeatureId) {
		Iterator<MIRFeature> iter = connClassifier.getFeatureIterator();
		while (iter.hasNext()) {
			MIRConnectionFeature connFeature = (MIRConnectionFeature) iter.next();
			if (boFeatureId.equals(connFeature.getExternalId())) {
				return connFeature;
			}
		}

		return null;
	}

	/**
	 * Chooses the classifier name in this order: the OLAP query name, then the cube name, then the
	 * object's own name, then its full id. The native type becomes QUERY, CUBE or empty
	 * accordingly, and is reset on every call, so the last caller sets it for a shared classifier.
	 * The feature is matched by the last dot-separated part of the id, and only a newly created
	 * feature is registered in dsdpFeatures under the full id.
	 */
	private MIRConnectionFeature findOrCreateConnectionFeature(MIRStoreConnection conn, ObjectReference resultObject,
			OlapConnection olapConnection) {
		String boFullId = resultObject.getId(); // source BO dataprovider resultObject id (for attribution) e.g.
												// DP6.A90
		String boName = resultObject.getName(); // source BO dataprovider resultObject name (shown in UI) e.g. State
		String boDOI = "";

		// matching by cube/query
		String connClassName = boName;

		if (olapConnection != null) {
			String bexQueryName = olapConnection.getBexQueryName();
			String cubeName = olapConnection.getCubeName();

			if (bexQueryName != null && bexQueryName.isEmpty() == false) {
				connClassName = bexQueryName;
				boDOI = "QUERY";
			} else if (cubeName != null && cubeName.isEmpty() == false) {
				connClassName = cubeName;
				boDOI = "CUBE";
			}
		}

		if (connClassName == null || connClassName.isEmpty()) {
			connClassName = boFullId;
		}

		MIRConnectionClassifier connClassifier = findOrCreateConnectionClassifier(conn, connClassName);
		connClassifier.setNativeType(boDOI);

		// use the last part of the bo feature id to find the feature
		String boFeatureId = boFullId;
		if (boFeatureId != null) {
			// Splits on a literal dot: "DP6.A90" yields "A90", and an id without dots yields
			// itself.
			String idParts[] = boFullId.split("[.]");
			if (idParts != null) {
				boFeatureId = idParts[idParts.length - 1];
			} else
				boFeatureId = null;
		}
		if (boFeatureId == null)
			boFeatureId = connClassName;

		if (boName == null || boName.isEmpty())
			boName = boFeatureId;

		MIRConnectionFeature retVal = findConnectionFeatureById(connClassifier, boFeatureId);
		if (retVal == null) {
			retVal = new MIRConnectionFeature();
			retVal.setName(boName);
			retVal.setExternalId(boFeatureId);
			// The position is the feature count before adding, so the first feature of a
			// classifier gets 0, the next 1, and so on.
			retVal.setPosition((short) connClassifier.getFeatureCount());
			connClassifier.addFeatureUniqueName(retVal);

			storeDsDpFeature(boFullId, retVal);
		}
		return retVal;
	}

	/**
	 * Store connections are keyed by the data source cuid, taken from the fetched info when
	 * present and otherwise from the provider, or "" when both are missing. Two data providers on
	 * the same source therefore share one connection. Without fetched info, the name comes from
	 * the matching document data provider's source name or its own name, and the object type is
	 * derived from the provider's source type code.
	 */
	private MIRStoreConnection findOrCreateStoreConnection(DataProvider dataProvider,
			WebiDocDataProvider webiDocDataProvider) {
		InfoObject dataSourceInfo = dataProvider.getDataSourceInfo(); // can be null
		String dataSourceCuid = dataProvider.getDataSourceCuid();
		String dataSourceType = dataProvider.getDataSourceType();

		MIRStoreConnection retVal = null;

		String dataSourceName = "Undefined";
		String connection = (dataSourceCuid != null) ? dataSourceCuid : "";
		String infoObjectType = "Undefined";

		if (dataSourceInfo != null) {
			dataSourceName = dataSourceInfo.getName();
			connection = dataSourceInfo.getCuid();
			infoObjectType = dataSourceInfo.getType();
		} else {
			if (webiDocDataProvider != null) {
				dataSourceName = webiDocDataProvider.getDataSourceName();
				if (dataSourceName == null || dataSourceName.isEmpty())
					dataSourceName = webiDocDataProvider.getName();
			}

			if ("fhsql".equals(dataSourceType))
				infoObjectType = "CCIS.DataConnection"; // "SQL Connection"
			else if ("unv".equals(dataSourceType))
				infoObjectType = "Universe";
			else if ("unx".equals(dataSourceType))
				infoObjectType = "DSL.Universe";
			else if ("excel".equals(dataSourceType))
				infoObjectType = "Excel";
			else if ("text".equals(dataSourceType))
				infoObjectType = "Txt";
			else if ("bex".equals(dataSourceType))
				infoObjectType = "CommonConnection";
			else
				infoObjectType = "Universe"; // generic // e.g. "QTP"
		}

		// try find existing
		Iterator<MIRStoreConnection> storeConnectionIter = model.getStoreConnectionIterator();
		// Reuses an existing connection with the same connection string, so the name and type
		// logic below only applies to the first provider for a source.
		while (storeConnectionIter.hasNext()) {
			MIRStoreConnection curStoreConn = storeConnectionIter.next();
			if (curStoreConn.getConnection().equals(connection)) {
				retVal = curStoreConn;
				break;
			}
		}

		if (retVal != null)
			return retVal;

		// if we didn't find existing
		retVal = new MIRStoreConnection();

		retVal.setName(dataSourceName);

		// Each recognised object type sets its own store type byte and native type; an
		// unrecognised type keeps the starting value and uses the raw object type as its native
		// type.
		byte MIR_storeType = 1;

		if (infoObjectType != null) {
			// TODO : set properties
			if (infoObjectType.equals("Universe") || infoObjectType.equals("DSL.Universe")) {
				retVal.setNativeType("Universe");
				MIR_storeType = 1;
			} else if (infoObjectType.equals("CommonConnection")) {
				retVal.setNativeType("Connection");
				MIR_storeType = 1;
			} else if (infoObjectType.equals("CCIS.DataConnection")) {
				retVal.setNativeType("Connection");
				MIR_storeType = 0;
			} else if (infoObjectType.equals("Excel")) {
				retVal.setNativeType("Connection");
				MIR_storeType = 2;
			} else if (infoObjectType.equals("Txt")) {
				retVal.setNativeType("Connection");
				MIR_storeType = 2;
			} else {
				retVal.setNativeType(infoObjectType);
			}
		}

		retVal.setConnection(connection);
		retVal.setStoreType(MIR_storeType);

		// The system type is set only when the connection list knows this connection string;
		// otherwise it stays unset.
		String sysType = connectionList.getDataStoreType(connection);
		if (sysType != null && sysType.isEmpty() == false) {
			retVal.setSystemType(sysType);
		}

		// add to store connection list
		model.addStoreConnectionUniqueName(retVal);

		return retVal;
	}

	/**
	 * Creates a base type on first use, setting both data type and physical name from
	 * MIRBaseTypeList.getDataTypeName, and adds it to the model and the cache.
	 */
	private MIRBaseType getBaseType(String baseTypeName) {
		MIRBaseType retVal = baseTypes.get(baseTypeName);
		if (retVal == null) {
			retVal = new MIRBaseType();
			retVal.setName(baseTypeName);

			retVal.setDataType(MIRBaseTypeList.getDataTypeName(baseTypeName));

			String physicalName = MIRBaseTypeList.getDataTypeName(baseTypeName);
			retVal.setPhysicalName(physicalName);

			model.addType(retVal);
			baseTypes.put(baseTypeName, retVal);
		}

		return retVal;
	}

	/**
	 * Converts the type name with zero size and scale and an empty qualification, so the converted
	 * name depends only on the type name. Two columns with the same type therefore reuse the model
	 * type found by name. A new derived type is added, linked to the base type named by its
	 * physical type's logical name, and its native logical type is moved into the native data type
	 * field.
	 */
	private MIRType importDataType(String boDataType) {
		int size = 0;
		int scale = 0;
		String qualificationType = "";
		MIRDerivedType derivedType = dataTypeConverter.getImportType(boDataType, scale, size, qualificationType);
		MIRType retVal = model.getType(derivedType.getName()); // find derivedtype with the same name in model
		if (retVal != null) {
			return retVal;
		} else {
			String physicalName = derivedType.getDataType();
			String baseTypeName = MIRBaseTypeList.getLogicalName(physicalName);
			MIRBaseType baseType = getBaseType(baseTypeName);

			derivedType.setUserDefined(false);
			model.addType(derivedType);
			derivedType.addDerivedFromConcreteType(baseType);

			derivedType.setNativeDataType(derivedType.getNativeLogicalDataType());
			derivedType.setNativeLogicalDataType("");

			retVal = derivedType;
		}

		return retVal;
	}

	/**
	 * Searches the report's classifiers by element type and name, and creates and attaches a new
	 * data set when none matches. This keeps "Variables", "Merged Dimensions" and "Formulas" as
	 * single data sets however often they are requested.
	 */
	private MIRReportDataSet getReportDataSet(String dataSetName) {
		MIRReportDataSet retVal = null;
		// find
		Iterator<MIRClassifier> iter = report.getClassifierIterator();
		while (iter.hasNext()) {
			MIRClassifier dataSet = iter.next();
			// 122: report data set element type
			if (dataSet.getElementType() == 122 && dataSet.getName().equals(dataSetName)) {
				retVal = (MIRReportDataSet) dataSet;
				break;
			}
		}

		// create
		if (retVal == null) {
			retVal = new MIRReportDataSet();
			retVal.setName(dataSetName);
			retVal.addReport(report);
		}
		return retVal;
	}

	/**
	 * Creates one attribute per variable in the "Variables" data set, stores the definition as the
	 * operation of a sourceless feature map, and registers the attribute by variable id for
	 * importLinks. A Measure with a numeric type gets usage 1 and the Measure native type, a
	 * non-numeric Measure or a DETAIL becomes Detail, and any other qualification stays Dimension;
	 * the comparisons ignore case.
	 */
	private void importVariables() {
		if (variables == null || variables.isEmpty()) {
			return;
		}

		String dataSetName = "Variables";
		MIRReportDataSet dataSet = getReportDataSet(dataSetName);

		dataSet.setNativeType(dataSetName);
		for (Variable var : variables) {
			MIRReportAttribute attr = new MIRReportAttribute();
			attr.setName(var.getName());
			attr.setNativeId(var.getId());
			dataSet.addFeatureUniqueName(attr);

			MIRType type = importDataType(var.getDataType());
			attr.addType(type);
			variableFeatures.put(var.getId(), attr);

			String definition = var.getDefinition();
			MIRFeatureMap featureMap = MIRBridgeLib.getDestinationOfFeatureMap(attr, true);
			featureMap.setOperation(definition);

			attr.setNativeType("Dimension");
			String qualification = var.getQualification();
			if (qualification.equalsIgnoreCase("Measure")) {
				if (MIRBaseTypeList.isMIRNumeric(type.getDataType())) {
					attr.setUsage((byte) 1);
					attr.setNativeType("Measure");
				} else {
					attr.setNativeType("Detail"); // non-numeric measures are treated as Detail
				}
			} else if (qualification.equalsIgnoreCase("DETAIL")) {
				attr.setNativeType("Detail");
			}
		}
	}

	/**
	 * Creates one attribute per link in "Merged Dimensions" with the same qualification rules as
	 * variables. A feature map is built only when the link has linked ids. Each id is resolved
	 * first through dsdpFeatures and then through variableFeatures, and ids that resolve to
	 * neither are only logged, so the map can end up with fewer sources than ids.
	 */
	private void importLinks() {
		if (links == null || links.isEmpty()) {
			return;
		}

		String dataSetName = "Merged Dimensions";
		MIRReportDataSet dataSet = getReportDataSet(dataSetName);

		dataSet.setNativeType(dataSetName);

		for (Link link : links) {
			MIRReportAttribute attr = new MIRReportAttribute();
			attr.setName(link.getName());
			dataSet.addFeatureUniqueName(attr);

			MIRType type = importDataType(link.getDataType());
			attr.addType(type);

			attr.setNativeType("Dimension");
			String qualification = link.getQualification();
			if (qualification.equalsIgnoreCase("Measure")) {
				if (MIRBaseTypeList.isMIRNumeric(type.getDataType())) {
					attr.setUsage((byte) 1);
					attr.setNativeType("Measure");
				} else {
					attr.setNativeType("Detail");
				}
			} else if (qualification.equalsIgnoreCase("DETAIL")) {
				attr.setNativeType("Detail");
			}

			// create a lineage expressions to all the source features
			List<String> linkedIds = link.getLinkedIds();
			if (linkedIds.isEmpty() == false) {
				MIRFeatureMap featureMap = MIRBridgeLib.getDestinationOfFeatureMap(attr, true); // create a feature map

				for (String linkedId : linkedIds) {
					MIRFeature sourceFeature = getDsDpFeature(linkedId);
					if (sourceFeature == null)
						sourceFeature = variableFeatures.get(linkedId); // try variables
					if (sourceFeature != null) {
						MIRBridgeLib.addSourceFeature(featureMap, sourceFeature);
					} else {
						MIRFeature destFeature = featureMap.getDestinationFeature();
						MIRClassifier destClassifier = destFeature.getClassifier();
						String errMessage = String.format("Cannot resolve linkedExpression: '%s.%s', id='%s'",
								destClassifier.getName(), destFeature.getName(), linkedId);
						BLIB.DBG_DEBUG.log(errMessage);
					}
				}
			}
		}
	}

	/**
	 * Builds one "Query" data set per query in the Queries package. Each result object becomes an
	 * attribute at a 1-based position, sourced from a connection feature and mapped onward to the
	 * data provider column at the same position. Because importDataProviderColumn also gives
	 * 1-based positions, the third result object feeds the third dictionary column. A query with a
	 * filter gets a condition as its last feature, with position 4 after three result objects, and
	 * is recorded for processQueryFilter.
	 */
	private void importDataProviderQuery(MIRStoreConnection storeConn, final BoQuery query,
			MIRDesignPackage queryPackage, MIRDataSet dpQuery, OlapConnection olapConnection) {

		String queryName = query.getName();

		if (queryName == null || queryName.isEmpty()) {
			queryName = dpQuery.getName();
		}

		MIRDataSet dataSet = new MIRDataSet();
		dataSet.setName(queryName);
		dataSet.setDesignLevel((byte) 1);
		dataSet.setNativeType("Query");
		queryPackage.addNamespaceElement(dataSet);

		List<ResultObject> resultObjects = query.getResultObjects();

		for (int i = 0, nCount = resultObjects.size(); i < nCount; i++) {
			ResultObject resultObject = resultObjects.get(i);

			String resultFeatureName = resultObject.getName();

			MIRDataAttribute dataAttr = new MIRDataAttribute();
			dataAttr.setName(resultFeatureName);
			dataAttr.setPosition((short) (i + 1));
			dataSet.addFeatureUniqueName(dataAttr);

			// add conn feature (source)
			MIRConnectionFeature connFeature = findOrCreateConnectionFeature(storeConn, resultObject, olapConnection);
			MIRFeatureMap featureMap = MIRBridgeLib.getDestinationOfFeatureMap(dataAttr, true);
			MIRBridgeLib.addSourceFeature(featureMap, connFeature);

			// identify by position
			MIRFeature dpDataFeature = MIRBoWebIntelligenceImport.getFeatureByPosition(dpQuery, dataAttr.getPosition());
			// With no column at that position, the attribute falls back to the "undefined" base
			// type and the Dimension native type, and the mismatch is logged.
			if (dpDataFeature != null) { // establish mapping to direct data provider feature with the same position
				MIRBridgeLib.addSourceFeature(MIRBridgeLib.getDestinationOfFeatureMap(dpDataFeature, true), dataAttr);

				dataAttr.setNativeType(dpDataFeature.getNativeType());
				dataAttr.addType(dpDataFeature.getType());
			} else {
				MBI_BOWEB.DATA_PROVIDER_COLUMN_NOT_FOUND_FOR_QUERY.log(resultFeatureName, dpQuery.getName(), queryName);

				// add default data type
				dataAttr.addType(getBaseType("undefined"));
				dataAttr.setNativeType("Dimension");
			}
		} // for resultObjects

		if (query.hasCondition()) // if has query filter
		{
			MIRCondition condition = new MIRCondition();
			condition.setName("Query Filter");
			dataSet.addFeatureUniqueName(condition);

			int position = dataSet.getFeatureCount();
			condition.setPosition((short) position);

			conditions.put(query, condition);
			condition2connection.put(condition, storeConn);
		}
	}

	/**
	 * Creates a package and a data set for the data provider and registers the data set by
	 * provider id. It imports the dictionary columns, then either stores the raw SQL for "fhsql"
	 * sources or the query text and queries for all others. Columns are imported before queries so
	 * that their ids are already in dsdpFeatures when connection features try to register under
	 * the same ids.
	 */
	private void importDataProvider(DataProvider dataProvider, MIRDesignPackage dataProviderPackage) {
		String dataProviderName = dataProvider.getName();
		String dataProviderId = dataProvider.getId();

		WebiDocDataProvider webiDocDataProvider = getWebiDocDataProvider(dataProviderId);

		MBI_BOWEB.STS_IMPORTING_DATAPROVIDER.log(dataProviderName);

		// data provider package
		MIRDesignPackage dpPackage = new MIRDesignPackage();
		dpPackage.setName(dataProviderName);
		dpPackage.addNamespace(dataProviderPackage);

		// data provider data set
		MIRDataSet dpQuery = new MIRDataSet();
		dpQuery.setName(dataProviderName); // same name as data provider
		dpQuery.setDesignLevel((byte) 1);
		dpQuery.setNativeType("Data Provider");
		dpQuery.setNativeId(dataProviderId);
		dpPackage.addNamespaceElement(dpQuery);

		// remember this data set since it represents final data of data provider
		dataProviders.put(dataProviderId, dpQuery);

		// allow duplicates
		boolean allowDuplicates = dataProvider.getDuplicatedRows();
		MIRBoWebIntelligenceImport.setDataProviderAllowDuplicateRows(model, dpQuery, allowDuplicates);

		// ---------- find/create source connection store
		// ----------------------------------------
		MIRStoreConnection storeConn = findOrCreateStoreConnection(dataProvider, webiDocDataProvider);

		List<Expression> dictionary = dataProvider.getDictionary();
		if (dictionary != null && dictionary.isEmpty() == false) {
			for (Expression dictionaryEntry : dictionary) {
				importDataProviderColumn(storeConn, dpQuery, dictionaryEntry);
			}
		}

		// ----------------------------------------- import queries
		// -----------------------------------------------------

		String dataSourceType = dataProvider.getDataSourceType();

		// For "fhsql" sources the raw SQL becomes the classifier map operation, and the provider
		// is recorded in sqlDataProviders; no queries are imported for them, so they never get
		// query filter conditions.
		if ("fhsql".equals(dataSourceType)) {
			Map<String, String> dpProps = dataProvider.getProperties();
			String rawSql = dpProps.get("sql");
			if (rawSql != null && rawSql.isEmpty() == false) {
				MIRBridgeLib.getDestinationOfClassifierMap(dpQuery, true).setOperation(rawSql);
			}

			sqlDataProviders.put(dpQuery, storeConn);

		} else {
			String boSql = dataProvider.getQuery();
			if (XmlParser.isEmpty(boSql) == false) {
				MIRBoWebIntelligenceImport.setDataProviderSQL(model, dpQuery, boSql);
			}

			OlapConnection olapConnection = dataProvider.getOlapConnection();

			List<BoQuery> queries = dataProvider.getBoQueries();
			if (queries != null && queries.isEmpty() == false) {
				// The Queries package is created only when the provider has at least one query.
				MIRDesignPackage queryPackage = new MIRDesignPackage();
				queryPackage.setName("Queries");
				queryPackage.addNamespace(dpPackage);

				for (BoQuery query : queries) {
					importDataProviderQuery(storeConn, query, queryPackage, dpQuery, olapConnection);
				}
			}
		}
	}

	/**
	 * Returns the internal map itself, not a copy; it is complete only after importDocument has
	 * imported every data provider.
	 */
	public Map<MIRClassifier, MIRStoreConnection> getSqlDataProviders() {
		return sqlDataProviders;
	}

	/**
	 * Adds one dictionary entry as a column of the data provider data set and registers it by id.
	 * The position is the feature count after adding, so the first column is 1, which is the
	 * numbering importDataProviderQuery matches on. Qualification rules match the variables, plus
	 * Attribute, which also becomes Detail.
	 */
	private MIRDataAttribute importDataProviderColumn(MIRStoreConnection dpStore, MIRDataSet dataProviderSet,
			Expression dictionaryEntry) {

		String boDataFeatureId = dictionaryEntry.getId(); // source BO dataprovider dictionary id (for attribution)
															// e.g. DP6.A90
		String boProviderLocalFeatureName = dictionaryEntry.getName();
		String boDataFeatureQualification = dictionaryEntry.getQualification();
		String boDataType = dictionaryEntry.getDataType();

		MIRDataAttribute dataProviderAttr = new MIRDataAttribute();
		dataProviderAttr.setName(boProviderLocalFeatureName);
		dataProviderAttr.setNativeId(boDataFeatureId);

		MIRType type = importDataType(boDataType);
		dataProviderAttr.addType(type);

		dataProviderSet.addFeatureUniqueName(dataProviderAttr);

		dataProviderAttr.setPosition((short) dataProviderSet.getFeatureCount());

		// track the DP feature by its id
		storeDsDpFeature(boDataFeatureId, dataProviderAttr);

		// --- qualification
		// ---------------------------------------------------------------------------------

		dataProviderAttr.setNativeType("Dimension");
		if (boDataFeatureQualification.equalsIgnoreCase("Measure")) {
			if (MIRBaseTypeList.isMIRNumeric(type.getDataType())) {
				dataProviderAttr.setUsage((byte) 1);
				dataProviderAttr.setNativeType("Measure");
			} else {
				dataProviderAttr.setNativeType("Detail"); // non-numeric measures are treated as Detail
			}
		} else if (boDataFeatureQualification.equalsIgnoreCase("DETAIL")) {
			dataProviderAttr.setNativeType("Detail");
		}
		else if (boDataFeatureQualification.equalsIgnoreCase("Attribute")) {
			dataProviderAttr.setNativeType("Detail");
		}

		return dataProviderAttr;
	}

	/**
	 * Puts one feature map on the condition, using the whole filter expression as its operation
	 * and every filter object as a source. An object found in dsdpFeatures is listed as
	 * [classifier].[name], or as [name] when it is a connection feature. An unknown object gets a
	 * connection feature created on the condition's connection and is listed by its raw id. For
	 * example, column "State" of provider "Sales" plus unknown id "DP1.A7" gives the description
	 * "[Sales].[State] || [DP1.A7]".
	 */
	private void processQueryFilter(BoQuery query, MIRCondition condition, OlapConnection olapConnection) {

		List<ObjectReference> filterObjects = query.getConditionObjects();
		// here we may have more than one object in the filter expression, so there is
		// no actual mapping across
		MIRFeatureMap filterMap = MIRBridgeLib.getDestinationOfFeatureMap(condition, true);
		String expression = query.getConditionExpression(); // logical expression: e.g. @Select(customer\name)=value
		filterMap.setOperation(expression); // apply for all the filters

		String containerName = null;
		String objectName = null;

		StringBuilder lineageExpression = new StringBuilder();

		for (ObjectReference filterObject : filterObjects) {
			String boFilterObjectId = filterObject.getId();
			MIRFeature sourceFeature = getDsDpFeature(boFilterObjectId);

			// Reset on every pass so names from the previous filter object do not leak into this
			// one's lineage text.
			objectName = null;
			containerName = null;

			if (sourceFeature != null) {
				MIRBridgeLib.addSourceFeature(filterMap, sourceFeature);

				if (sourceFeature instanceof MIRConnectionFeature == false) {
					objectName = sourceFeature.getName();
					containerName = sourceFeature.getClassifier().getName();

				} else {
					objectName = sourceFeature.getName();
				}
			} else {
				MIRStoreConnection conn = condition2connection.get(condition);
				if (conn != null) {
					// create a new connection feature
					sourceFeature = findOrCreateConnectionFeature(conn, filterObject, olapConnection);
					MIRBridgeLib.addSourceFeature(filterMap, sourceFeature);
				} else {
					String errMessage = "Filter object '" + boFilterObjectId + "': can't find the universe!";
					BLIB.DBG_DEBUG.log(errMessage);
				}

				objectName = boFilterObjectId;
			}

			String currentEx = formatObjectName(containerName, objectName);
			if (lineageExpression.length() > 0) {
				lineageExpression.append(" || ");
			}
			lineageExpression.append(currentEx);
		}
		filterMap.setDescription(lineageExpression.toString());
	}

	/**
	 * reports may be null when the report list could not be parsed; the document then gets no pages.
	 */
	private void importReportPages() throws MIRException {
		if (reports == null) {
			return;
		}

		// Pages are appended in the order the server listed the reports, which gives them
		// increasing positions.
		for (Report r : reports) {
			importReportPage(r);
		}
	}

	/**
	 * Adds one page per report at the current item count, so the first page gets position 0. When
	 * a layout specification exists, its root rId is passed down to build native ids for the
	 * nested items.
	 */
	private void importReportPage(Report r) throws MIRException {
		String rname = r.getName();
		MBI_BOWEB.STS_IMPORTING_REPORT.log(rname);

		MIRReportPage pageBES = new MIRReportPage();
		pageBES.setName(r.getName());
		pageBES.setNativeId(r.getReference()); // record reference in format S_7\RSBO\0c

		int p = report.getReportItemCount();
		pageBES.setPosition((short) p);

		report.addReportItem(pageBES); // add page to report - hence our report will be a list of pages

		String spec = r.getXml();
		if (spec != null && spec.length() > 0) {
			Document page_spec_doc = XmlParser.parseXMLString(spec);
			Element rootNode = page_spec_doc.getDocumentElement();

			String rId = rootNode.getAttribute("rId"); // save rId
			importReportPageNodes(rootNode, pageBES, rId);
		}
	}

	/**
	 * A value starting with "=" becomes a field on a shared formula attribute, and any other
	 * non-empty value becomes a text item. Null or empty content returns null, so the calling node
	 * adds nothing and its children attach to the current parent.
	 */
	private MIRReportItem importReportPageExpression(String expression, String alias) {
		MIRReportItem retVal = null;

		if (expression != null && expression.length() > 0) {
			if (expression.startsWith("=")) // formula
			{
				MIRFeature ref = importReportExpression(expression);
				if (ref != null) {
					retVal = createReportField(ref, alias);
				}
			} else // plain text
			{
				retVal = createReportText(expression, alias);
			}
		}

		return retVal;
	}

	/**
	 * Maps the tag of a FEEDS element's parent to a map from feed tag to axis display name;
	 * importReportPageNodes uses it to name axes.
	 */
	private static HashMap<String, HashMap<String, String>> axisDescriptors = new HashMap<>();
	private static HashMap<String, String> TABLE = new HashMap<>();
	private static HashMap<String, String> PIE = new HashMap<>();
	private static HashMap<String, String> PIE_DEPTH = new HashMap<>();
	private static HashMap<String, String> DUAL_XY_CHART = new HashMap<>();
	private static HashMap<String, String> TREEMAP = new HashMap<>();
	private static HashMap<String, String> BUBBLE = new HashMap<>();
	private static HashMap<String, String> XY_CHART = new HashMap<>();
	private static HashMap<String, String> TAGCLOUD = new HashMap<>();
	private static HashMap<String, String> WATERFALL = new HashMap<>();
	private static HashMap<String, String> BAR_3D = new HashMap<>(); //3D VISU
	private static HashMap<String, String> SCATTER = new HashMap<>();
	private static HashMap<String, String> BOXPLOT = new HashMap<>();
	private static HashMap<String, String> RADAR = new HashMap<>();
	private static HashMap<String, String> HEATMAP = new HashMap<>();
	private static HashMap<String, String> POLAR_SCATTER = new HashMap<>();
	private static HashMap<String, String> POLAR_BUBBLE = new HashMap<>();

	//Display names of the feed axes, per visualization tag
	static {
		//Table
		TABLE.put("AXIS", "Axis");
		
		//Pie
		PIE.put("PIE_SECTOR_SIZE", "Pie Sector Size");
		PIE.put("PIE_SECTOR_COLOR", "Pie Chart Sector Color");
		
		//Pie with depth
		PIE_DEPTH.put("PIE_SECTOR_SIZE", "Pie Sector Size");
		PIE_DEPTH.put("PIE_DEPTH_SIZE", "Pie Chart Depth Size");
		PIE_DEPTH.put("PIE_SECTOR_COLOR", "Pie Chart Sector Color");

		//DUAL XY Chart
		DUAL_XY_CHART.put("CATEGORY", "Category Axis");
		DUAL_XY_CHART.put("VALUE1", "Value Axis 1");
		DUAL_XY_CHART.put("VALUE2", "Value Axis 2");
		DUAL_XY_CHART.put("COLOR", "Region Color");

		TREEMAP.put("RECTANGLE_TITLE", "Rectangle Title");
		TREEMAP.put("RECTANGLE_WEIGHT", "Rectangle Weight");
		TREEMAP.put("COLOR", "Rectangle Color");

		
		BUBBLE.put("VALUE1", "Value Axis 1");
		BUBBLE.put("VALUE2", "Value Axis 2");
		BUBBLE.put("BUBBLE_WIDTH", "Bubble Width");
		BUBBLE.put("BUBBLE_HEIGHT", "Bubble Height");
		BUBBLE.put("COLOR", "Region Color");
		BUBBLE.put("SHAPE", "Region Shape");

		//XY Chart
		XY_CHART.put("CATEGORY", "Category Axis");
		XY_CHART.put("VALUE", "Value Axis 1");
		XY_CHART.put("COLOR", "Region Color");

		TAGCLOUD.put("CATEGORY", "Tags Name");
		TAGCLOUD.put("TAGS_WEIGHT", "Tags Weight");
		TAGCLOUD.put("TAGS_FAMILY", "Tags Family");

		WATERFALL.put("CATEGORY", "Category Axis");
		WATERFALL.put("VALUE", "Value Axis 1");
		
		//3D Bar
		BAR_3D.put("CATEGORY", "Category Axis");
		BAR_3D.put("VALUE", "Value Axis 1");
		BAR_3D.put("COLOR", "Region Color");

		//Scatter Plot
		SCATTER.put("VALUE1", "Value Axis 1");
		SCATTER.put("VALUE2", "Value Axis 2");
		SCATTER.put("COLOR", "Region Color");
		SCATTER.put("SHAPE", "Region Shape");

		//Box Plot
		BOXPLOT.put("CATEGORY", "Category Axis");
		BOXPLOT.put("VALUE", "Value Axis 1");
		BOXPLOT.put("COLOR", "Region Color");

		//Radar
		RADAR.put("CATEGORY", "Radar Axes");
		RADAR.put("VALUE", "Radar Axes Values");
		RADAR.put("COLOR", "Region Color");
		RADAR.put("SHAPE", "Region Shape");
		
		//Heat-matrix
		HEATMAP.put("MAIN_CATEGORY", "Main Category Axis");
		HEATMAP.put("SECONDARY_CATEGORY", "Secondary Category Axis");
		HEATMAP.put("COLOR", "Rectangle Color");

		//Polar Scatter Plot
		POLAR_SCATTER.put("ANGULAR_VALUE", "Angular Values");
		POLAR_SCATTER.put("RADIAL_VALUE", "Radial Values");
		POLAR_SCATTER.put("COLOR", "Region Color");
		POLAR_SCATTER.put("SHAPE", "Region Shape");
		
		//Polar bubble
		POLAR_BUBBLE.put("ANGULAR_VALUE", "Angular Values");
		POLAR_BUBBLE.put("RADIAL_VALUE", "Radial Values");
		POLAR_BUBBLE.put("BUBBLE_WIDTH", "Bubble Width");
		POLAR_BUBBLE.put("COLOR", "Region Color");
		POLAR_BUBBLE.put("SHAPE", "Region Shape");


		// The three table tags and SECTION share one descriptor map, so their feeds all resolve
		// through the single AXIS entry.
		axisDescriptors.put("HTABLE", TABLE);
		axisDescriptors.put("VTABLE", TABLE);
		axisDescriptors.put("XTABLE", TABLE);
		axisDescriptors.put("SECTION", TABLE);

		axisDescriptors.put("PIE", PIE);
		axisDescriptors.put("PIE_DEPTH", PIE_DEPTH);
		axisDescriptors.put("DUAL_XY_CHART", DUAL_XY_CHART);
		axisDescriptors.put("TREEMAP", TREEMAP);
		
		axisDescriptors.put("BUBBLE", BUBBLE);
		
		axisDescriptors.put("XY_CHART", XY_CHART);
		
		axisDescriptors.put("TAGCLOUD", TAGCLOUD);
		
		axisDescriptors.put("WATERFALL", WATERFALL);
		axisDescriptors.put("BAR_3D", BAR_3D);
		axisDescriptors.put("SCATTER", SCATTER);
		axisDescriptors.put("BOXPLOT", BOXPLOT);
		axisDescriptors.put("RADAR", RADAR);
		axisDescriptors.put("HEATMAP", HEATMAP);
		axisDescriptors.put("POLAR_SCATTER", POLAR_SCATTER);
		axisDescriptors.put("POLAR_BUBBLE", POLAR_BUBBLE);
	}

	/**
	 * Walks the layout XML recursively. Recognised elements become report items and their children
	 * attach to them, while unrecognised elements are transparent and their children attach to the
	 * current parent. The branches are tested in order, so a table, VISU, SECTION or TITLE tag
	 * directly under FEEDS still takes its own branch rather than becoming an axis.
	 */
	private void importReportPageNodes(Element pageNode, MIRReportItem parent, String rId) {

		if (parent == null)
			return;

		NodeList childNodes = pageNode.getChildNodes();

		if (childNodes == null)
			return;

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (!(child instanceof Element))
				continue;
			Element childElement = (Element) child;
			String tagName = childElement.getTagName();
			String name = childElement.getAttribute("name");

			MIRReportItem reportItem = null;

			// Here we recognise what are to include as children

			if (tagName.equals("PAGE_HEADER")) {
				reportItem = new MIRReportPageHeader();
				reportItem.setName("Page Header");
			} else if (tagName.equals("PAGE_BODY")) {
				reportItem = new MIRReportPageBody();
				reportItem.setName("Page Body");
			} else if (tagName.equals("PAGE_FOOTER")) {
				reportItem = new MIRReportPageFooter();
				reportItem.setName("Page Footer");
			} else if (tagName.equals("VTABLE") || tagName.equals("HTABLE")) {
				reportItem = new MIRReportTable();
				reportItem.setName(name);
			} else if (tagName.equals("XTABLE")) {
				reportItem = new MIRReportMatrix();
				reportItem.setName(name);
			} else if (tagName.equals("VISU")) {
				reportItem = new MIRReportChart();
				reportItem.setName(name);
			} else if (tagName.equals("SECTION")) {
				reportItem = new MIRReportList();
				reportItem.setName("Section");
			} else if (tagName.equals("TITLE")) {
				// TITLE creates no item; under VISU its label becomes the chart's description, and
				// its children are then walked under the same parent.
				String label = childElement.getAttribute("label");
				// a TITLE under VISU becomes the chart description
				if (pageNode.getTagName().equals("VISU")) {
					parent.setDescription(label);
				}
			} else if (pageNode.getTagName().equals("FEEDS") && parent instanceof MIRReportBlock) // only for blocks
			{
				// feeds of a block become its axes

				String parentNodeName = ((Element) pageNode.getParentNode()).getTagName();
				// When the parent tag has a descriptor map but the feed tag is missing from it,
				// set.get returns null and the axis gets a null name; when the parent tag has no
				// map at all, the raw feed tag is kept.
				HashMap<String, String> set = axisDescriptors.get(parentNodeName);

				String newName = tagName;
				if (set != null) {
					newName = set.get(tagName);
				}
				reportItem = new MIRReportAxis();

				reportItem.setName(newName);
			} else if (tagName.equals("ROWGROUP")) {
				String type = childElement.getAttribute("type");
				reportItem = new MIRReportRectangle();
				reportItem.setName(type);
			} else if (tagName.equals("CELL") || tagName.equals("TDCELL") || tagName.equals("FEED_EXPR")) {
				// element CONTENT childElement
				String content = XmlParser.getXmlElementValue(childElement, "CONTENT");
				// Cell content is read from the CONTENT child, and the element's name attribute,
				// which may be empty, becomes the alias.
				reportItem = importReportPageExpression(content, name);
			}

			// finally if it is created child - add to parent, otherwise parent is upper (if
			// has not ignored it)
			if (reportItem != null) {
				parent.addChildReportItem(reportItem);
				// position is real position + 1
				int visiblePosition = parent.getChildReportItemCount();
				reportItem.setPosition((short)visiblePosition);
				// The native id is set only when both the page rId and the element's bId are
				// non-empty; for example, rId "R1" and bId "B2" give "UIREF:RID=R1:BID=B2".
				String nativeId = childElement.getAttribute("bId");
				if (rId != null && rId.length() > 0 && nativeId != null && nativeId.length() > 0) {
					reportItem.setNativeId("UIREF:RID=" + rId + ":BID=" + nativeId);
				}

				// Recursing with the new item as parent nests this element's children under it;
				// the else branch instead lets them attach to the current parent.
				importReportPageNodes(childElement, reportItem, rId);
			} else {
				importReportPageNodes(childElement, parent, rId);
			}
		}
	}

	/**
	 * Strips the formula wrapper from the display name only when no brackets remain inside:
	 * "=[Revenue]" becomes "Revenue" and "=NameOf([Year])" becomes "Year", while "=[A]+[B]" keeps
	 * the full text. A non-empty alias always replaces the derived name. The field references the
	 * shared formula feature and holds no copy of it.
	 */
	private MIRReportField createReportField(MIRFeature ref, String alias) {
		MIRReportField retVal = new MIRReportField();

		String name = ref.getName();

		// remove escape characters
		if (name.startsWith("=NameOf([") && name.endsWith("])")) {
			// 9 is the length of "=NameOf([" and 2 the length of the closing "])".
			String tmp = name.substring(9, name.length() - 2);
			if (tmp.contains("[") == false && tmp.contains("]") == false) {
				name = tmp;
			}
		} else if (name.startsWith("=[") && name.endsWith("]")) {
			String tmp = name.substring(2, name.length() - 1);
			if (tmp.contains("[") == false && tmp.contains("]") == false) {
				name = tmp;
			}
		}

		if (alias != null && alias.length() > 0) {
			retVal.setName(alias);
		} else
			retVal.setName(name);

		retVal.addFeature(ref);
		return retVal;
	}

	/**
	 * Named after the alias when there is one, otherwise "Cell"; the literal text becomes the
	 * value.
	 */
	private MIRReportText createReportText(String text, String alias) {
		MIRReportText retVal = new MIRReportText();
		if (alias != null && alias.length() > 0)
			retVal.setName(alias);
		else
			retVal.setName("Cell");

		retVal.setValue(text);
		return retVal;
	}

	/**
	 * Reuses the attribute already created for the same exact expression text. On first use it
	 * adds an attribute named by the full expression to the "Formulas" data set, gives it the
	 * string type, and stores the expression as a sourceless feature map operation.
	 */
	private MIRFeature importReportExpression(String boExpression) {
		if (boExpression == null || boExpression.length() == 0)
			return null;

		MIRFeature retVal = formulas.get(boExpression); // get existing

		if (retVal == null) {
			String folderName = "Formulas";
			MIRReportDataSet formulaFolder = getReportDataSet(folderName);
			formulaFolder.setNativeType(folderName);

			MIRReportAttribute formula = new MIRReportAttribute();
			formula.setName(boExpression);
			formula.addType(importDataType("string"));

			formulas.put(boExpression, formula);

			formulaFolder.addFeatureUniqueName(formula);

			// create lineage expression (without sources since it is report expression)
			MIRBridgeLib.getDestinationOfFeatureMap(formula, true).setOperation(boExpression);
			retVal = formula;
		}

		return retVal;
	}

	/**
	 * Linear search by id; returns null when the caller passed no list or no entry matches.
	 */
	private WebiDocDataProvider getWebiDocDataProvider(String id) {
		WebiDocDataProvider retVal = null;

		if (webiDocDataProviders != null) {
			for (WebiDocDataProvider webiDocDataProvider : webiDocDataProviders) {
				if (webiDocDataProvider.getId().equals(id)) {
					retVal = webiDocDataProvider;
					break;
				}
			}
		}

		return retVal;
	}

	/**
	 * Runs every step in the order their dependencies need. Model properties come first because
	 * they create the model. The report and the type converter follow, because data provider
	 * import uses them. All data providers are imported before any query filter so that filter
	 * objects can resolve through dsdpFeatures. Variables come before links, and report pages come
	 * last. Any MIRException from the model properties or the data provider list stops the whole
	 * import.
	 */
	public MIRStoreModel importDocument(String bo_documentId, List<WebiDocDataProvider> webiDocDataProviders)
			throws MIRException {
		setModelProperties(bo_documentId);

		this.bo_documentId = bo_documentId;

		this.webiDocDataProviders = webiDocDataProviders;

		// Variables, formulas, reports, data providers, query filters.
		MIRDesignPackage package_reports = new MIRDesignPackage();
		String packageName = "Reports and Document Variables";
		package_reports.setName(packageName);
		package_reports.setUserDefined(false);
		model.addDesignPackage(package_reports);

		report = new MIRReport();
		report.setName(model.getName());
		report.setNativeType(model.getNativeType());
		package_reports.addNamespaceElement(report);

		MIRDataStoreVersion boVersion = new MIRDataStoreVersion("BO WEB INTELLIGENCE", 14, 0, 0);
		dataTypeConverter = new MIRDataTypeConverter(boVersion, "BO WEB INTELLIGENCE");

		// Data provider:
		// - resolving column
		// - import tables

		MIRDesignPackage package_dps = new MIRDesignPackage();
		package_dps.setName("Data Providers");
		package_dps.setUserDefined(true);
		package_dps.setDesignLevel((byte) 1);
		model.addDesignPackage(package_dps);

		List<DataProvider> dataProviders = getDocumentDataProviders(bo_documentId);
		for (DataProvider dataProvider : dataProviders) {
			importDataProvider(dataProvider, package_dps);
		}

		// Second pass: only queries that had a filter received a condition during the first pass,
		// and by now every provider's columns and connection features are registered, so filter
		// objects from other providers also resolve.
		for (DataProvider dataProvider : dataProviders) {
			OlapConnection olapConnection = dataProvider.getOlapConnection();

			for (BoQuery query : dataProvider.getBoQueries()) {
				MIRCondition condition = conditions.get(query);
				if (condition != null) {
					processQueryFilter(query, condition, olapConnection);
				}
			}
		}

		// Variables must be in variableFeatures before importLinks runs, because links fall back
		// to them when an id is not a data provider feature.
		variables = getDocumentVariables(bo_documentId);
		importVariables();

		links = getDocumentLinks(bo_documentId);
		importLinks();

		// Reports
		reports = getDocumentReports(bo_documentId);
		importReportPages();

		return model;
	}
}
