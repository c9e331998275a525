/*
 * Imports the sample document 5001 from a BiPlatformServer through WebIntelligenceRestfulImport
 * and checks the resulting model: data sets, connections, lineage maps, variables and report
 * items. importDocument runs the import and then flattens the model into the elements list,
 * connections first and then design packages depth first. The helpers find, feature and sources
 * look up what each test asserts. Tests that need other input copy the sample repository to a
 * temporary folder and edit one XML file before importing.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.MIRException;
import MITI.bridges.bo.common.ConnectionList;
import MITI.bridges.bo.webintelligence.Import.MIRBoWebIntelligenceImport;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRConnectionClassifier;
import MITI.sdk.MIRConnectionFeature;
import MITI.sdk.MIRDataSet;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRReport;
import MITI.sdk.MIRReportChart;
import MITI.sdk.MIRReportDataSet;
import MITI.sdk.MIRReportField;
import MITI.sdk.MIRReportItem;
import MITI.sdk.MIRReportPage;
import MITI.sdk.MIRReportPageHeader;
import MITI.sdk.MIRReportText;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebIntelligenceRestfulImportTest extends StandInServerTest {
	private static final String DOCUMENT = "raylight/v1/documents/5001/";

	/**
	 * Kept after the import so that a test can read what the import gathered, such as the freehand
	 * SQL data providers.
	 */
	private WebIntelligenceRestfulImport restfulImport;
	/**
	 * Only importDocument fills this list. JUnit makes a new test instance for each test, so every
	 * test starts with it empty; a second import in one test would append to it.
	 */
	private final List<MIRElement> elements = new ArrayList<>();

	// Imports the sample document, as the example does, and walks the model.
	private MIRStoreModel importDocument(File repository) throws Exception {
		restfulImport = new WebIntelligenceRestfulImport(new MIRBoWebIntelligenceImport(), new ConnectionList(Map.of()));
		restfulImport.login(start(repository, 50), USER, PASSWORD, AUTH);
		MIRStoreModel model = restfulImport.importDocument("5001", null);
		// The logout comes before the walk, so the walk and all later assertions read only the
		// returned model and make no server calls.
		restfulImport.logout();

		// Connections are added before packages, so when two elements share a kind and name, find
		// returns the one under a connection.
		model.getStoreConnectionIterator().forEachRemaining(connection -> {
			elements.add(connection);
			connection.getConnectionClassifiers().forEach(this::addClassifier);
		});
		model.getDesignPackages().forEach(this::addPackage);
		return model;
	}

	private void addPackage(MIRDesignPackage designPackage) {
		elements.add(designPackage);
		// Namespace elements that are not classifiers are cast to MIRReport, so the model must
		// hold only classifiers and reports here; each report adds its classifiers and then its
		// item tree.
		for (MIRElement element : designPackage.getNamespaceElements()) {
			if (element instanceof MIRClassifier) {
				addClassifier((MIRClassifier) element);
			} else {
				elements.add(element);
				((MIRReport) element).getClassifiers().forEach(this::addClassifier);
				((MIRReport) element).getReportItems().forEach(this::addItem);
			}
		}
		// Nested packages are walked after the package's own elements, which gives a depth-first
		// order.
		designPackage.getDesignPackages().forEach(this::addPackage);
	}

	private void addClassifier(MIRClassifier classifier) {
		elements.add(classifier);
		// A classifier's features follow it in the list, in the classifier's own order.
		classifier.getFeatureIterator().forEachRemaining(elements::add);
	}

	private void addItem(MIRReportItem item) {
		// Each item is added before its children, so a page comes ahead of its header, body and
		// footer.
		elements.add(item);
		item.getChildReportItems().forEach(this::addItem);
	}

	// The first element of that kind and name in the model.
	private <T extends MIRElement> T find(Class<T> kind, String name) {
		// Matches by runtime class and exact name. For example, find(MIRReportField.class,
		// "Revenue") skips a data set column named Revenue. The first match in walk order wins,
		// and no match fails the test.
		for (MIRElement element : elements) {
			if (kind.isInstance(element) && name.equals(element.getName())) {
				return kind.cast(element);
			}
		}
		throw new AssertionError("no " + kind.getSimpleName() + " '" + name + "'");
	}

	private static MIRFeature feature(MIRClassifier classifier, String name) {
		// Searches only the given classifier, unlike find, which covers the whole model; no match
		// fails the test with both names in the message.
		for (Iterator<MIRFeature> iter = classifier.getFeatureIterator(); iter.hasNext();) {
			MIRFeature feature = iter.next();
			if (feature.getName().equals(name)) {
				return feature;
			}
		}
		throw new AssertionError("no feature '" + name + "' in " + classifier.getName());
	}

	private static List<MIRFeature> sources(MIRFeature feature) {
		// A feature without a destination map makes this throw a NullPointerException rather than
		// fail with an assertion message.
		return feature.getDestinationOfFeatureMap().getSourceFeatures();
	}

	private static List<String> names(List<? extends MIRElement> elements) {
		List<String> names = new ArrayList<>();
		elements.forEach(element -> names.add(element.getName()));
		return names;
	}

	@Test
	void importsTheSampleDocument() throws Exception {
		MIRStoreModel model = importDocument(SAMPLE_REPOSITORY);

		assertEquals("Sales Review", model.getName());
		assertEquals("AaSalesReview001", model.getNativeId());
		assertEquals("analyst", model.getAuthor());
		assertEquals("2024-03-01T10:20:30Z", model.getModificationTime().toString());
		assertEquals("en_US", model.getPropertyValues().get("Locale"));
		assertEquals("14", model.getMetadataOrigins().get(0).getFormatVersion());
		assertEquals(MIRBoWebIntelligenceImport.class.getName(), model.getMetadataOrigins().get(0).getName());
		assertEquals(List.of("Reports and Document Variables", "Data Providers"), names(model.getDesignPackages()));
		// find fails the test for any data set, connection, report data set or page that is
		// missing, so these loops only check that each one exists.
		for (String dataSet : List.of("Sales", "Query 1", "Orders", "Plan", "Plan Query")) {
			find(MIRDataSet.class, dataSet);
		}
		for (String connection : List.of("Sales Universe", "Orders Database", "BW Planning")) {
			find(MIRStoreConnection.class, connection);
		}
		find(MIRReportDataSet.class, "Variables");
		find(MIRReportDataSet.class, "Merged Dimensions");
		find(MIRReportPage.class, "Revenue");
	}

	@Test
	void keepsTheFreehandSqlDataProviders() throws Exception {
		importDocument(SAMPLE_REPOSITORY);

		// Only the freehand SQL data provider Orders is expected in this map, keyed by its data
		// set and mapped to its store connection.
		Map<MIRClassifier, MIRStoreConnection> sqlDataProviders = restfulImport.getSqlDataProviders();
		assertEquals(1, sqlDataProviders.size());
		MIRClassifier orders = sqlDataProviders.keySet().iterator().next();
		assertEquals("Orders", orders.getName());
		// The provider's SQL text is kept as the operation of the classifier map whose destination
		// is the data set.
		assertEquals("SELECT ORDER_ID, ORDER_DATE FROM ORDERS WHERE ORDER_DATE >= DATE '2024-01-01'",
				orders.getDestinationOfClassifierMap().getOperation());
		assertEquals("true", orders.getPropertyValues().get("Allow Duplicate Rows"));
		MIRStoreConnection connection = sqlDataProviders.get(orders);
		assertEquals("Orders Database", connection.getName());
		// The connection value is the object's CUID, the same one that BoRestfulClientTest looks
		// up in the infostore.
		assertEquals("AaOrdersConn0001", connection.getConnection());
		assertEquals(0, connection.getStoreType());
	}

	@Test
	void linksDataProviderColumnsToTheirQueryColumns() throws Exception {
		importDocument(SAMPLE_REPOSITORY);
		MIRDataSet sales = find(MIRDataSet.class, "Sales");
		MIRDataSet query = find(MIRDataSet.class, "Query 1");

		assertEquals("SELECT Country.Name, Country.Code, SUM(Sales.Revenue) FROM Country, Sales WHERE Sales.Revenue > 0 "
				+ "GROUP BY Country.Name, Country.Code", sales.getPropertyValues().get("SQL"));
		assertEquals("false", sales.getPropertyValues().get("Allow Duplicate Rows"));
		// Each row gives a name, a native type and a data type. Row i must sit at position i + 1
		// in both the data set and the query, so Revenue is at position 2.
		String[][] columns = { { "Country", "Dimension", "STRING" }, { "Revenue", "Measure", "NUMBER" },
				{ "Country Code", "Detail", "STRING" } };
		for (int i = 0; i < columns.length; i++) {
			MIRFeature column = feature(sales, columns[i][0]);
			MIRFeature queryColumn = feature(query, columns[i][0]);
			assertEquals(i + 1, column.getPosition());
			assertEquals(columns[i][1], column.getNativeType());
			assertEquals(columns[i][2], column.getType().getDataType());
			assertEquals(i + 1, queryColumn.getPosition());
			// Lineage runs in two steps: each data set column's only source is the query column of
			// the same name, and that column's only source is the connection feature of that name.
			assertEquals(List.of(queryColumn), sources(column));
			assertEquals(columns[i][1], queryColumn.getNativeType());
			assertEquals(List.of(find(MIRConnectionFeature.class, columns[i][0])), sources(queryColumn));
		}
		// Usage is expected to be 1 for the measure column and 0 for the dimension column.
		assertEquals(1, feature(sales, "Revenue").getUsage());
		assertEquals(0, feature(sales, "Country").getUsage());
	}

	@Test
	void mapsTheQueryFilterToItsObjects() throws Exception {
		importDocument(SAMPLE_REPOSITORY);
		MIRDataSet query = find(MIRDataSet.class, "Query 1");

		MIRFeature filter = feature(query, "Query Filter");
		// The filter comes after the three query columns, so it sits at position 4.
		assertEquals(4, filter.getPosition());
		MIRFeatureMap filterMap = filter.getDestinationOfFeatureMap();
		assertEquals("[Country] InList ('France', 'Spain') And [Year] Equal ('2024')", filterMap.getOperation());
		// The description names the filter's objects in the same order as the source list below:
		// first the Sales data set's Country column, then the universe object DO7, which is Year.
		assertEquals("[Sales].[Country] || [DP0.DO7]", filterMap.getDescription());
		MIRConnectionFeature year = find(MIRConnectionFeature.class, "Year");
		assertEquals(List.of(feature(find(MIRDataSet.class, "Sales"), "Country"), year), filterMap.getSourceFeatures());
		assertEquals("DO7", year.getExternalId());
		// Year must be the same object as the first feature of the universe classifier named Year,
		// so the filter reuses that feature instead of making a copy.
		assertEquals(year, find(MIRStoreConnection.class, "Sales Universe").getConnectionClassifier("Year")
				.getFeatureIterator().next());
	}

	@Test
	void namesTheBwClassifierAfterTheBexQuery() throws Exception {
		importDocument(SAMPLE_REPOSITORY);

		// The BW connection's classifier is named after the query, ZSD_Q_PLAN, which is the CUBE
		// value read in BoRestfulClientTest, and its native type is QUERY.
		MIRConnectionClassifier bexQuery = find(MIRStoreConnection.class, "BW Planning").getConnectionClassifier("ZSD_Q_PLAN");
		assertEquals("QUERY", bexQuery.getNativeType());
		assertEquals(List.of(feature(bexQuery, "Country")), sources(feature(find(MIRDataSet.class, "Plan Query"), "Country")));
		// Plan Amount is expected to be the first feature of the BEx query.
		assertEquals(1, feature(bexQuery, "Plan Amount").getPosition());
	}

	@Test
	void importsVariablesByTheirQualification(@TempDir Path folder) throws Exception {
		File repository = copyOfSample(folder);
		Path variable = repository.toPath().resolve(DOCUMENT + "variables/V2.xml");
		// Changes variable V2's qualification from Dimension to Measure, in the copy only.
		Files.writeString(variable, Files.readString(variable).replace("qualification=\"Dimension\"", "qualification=\"Measure\""));
		importDocument(repository);
		MIRReportDataSet variables = find(MIRReportDataSet.class, "Variables");

		// After the edit, "Revenue per Country" is expected as a Measure with usage 1 and its
		// formula as its map's operation, while "Country Label" comes out as a Detail with usage
		// 0.
		MIRFeature numericMeasure = feature(variables, "Revenue per Country");
		assertEquals("Measure", numericMeasure.getNativeType());
		assertEquals(1, numericMeasure.getUsage());
		assertEquals("=[Revenue]/Count([Country])", numericMeasure.getDestinationOfFeatureMap().getOperation());
		MIRFeature textMeasure = feature(variables, "Country Label");
		assertEquals("Detail", textMeasure.getNativeType());
		assertEquals(0, textMeasure.getUsage());
	}

	@Test
	void feedsTheMergedDimensionFromBothDataProviders() throws Exception {
		importDocument(SAMPLE_REPOSITORY);

		MIRFeature country = feature(find(MIRReportDataSet.class, "Merged Dimensions"), "Country");
		// The sources are expected in this order: the Sales column first, then the Plan column.
		assertEquals(List.of(feature(find(MIRDataSet.class, "Sales"), "Country"), feature(find(MIRDataSet.class, "Plan"), "Country")),
				sources(country));
	}

	@Test
	void importsReportPagesAndItems() throws Exception {
		importDocument(SAMPLE_REPOSITORY);

		MIRReportPage page = find(MIRReportPage.class, "Revenue");
		// The Java literal "S_1\\RSBO\\01" is the text S_1\RSBO\01, so the native id keeps its
		// backslashes.
		assertEquals("S_1\\RSBO\\01", page.getNativeId());
		assertEquals(List.of("Page Header", "Page Body", "Page Footer"), names(page.getChildReportItems()));
		assertEquals("UIREF:RID=1:BID=2", find(MIRReportPageHeader.class, "Page Header").getNativeId());

		MIRReportChart chart = find(MIRReportChart.class, "Revenue Pie");
		assertEquals("Revenue share by country", chart.getDescription());
		assertEquals(List.of("Pie Sector Size", "Pie Chart Sector Color"), names(chart.getChildReportItems()));

		MIRReportField field = find(MIRReportField.class, "Revenue");
		assertEquals("UIREF:RID=1:BID=10", field.getNativeId());
		// The field is expected at position 2. Its first feature is named by its formula text and
		// belongs to the Formulas classifier.
		assertEquals(2, field.getPosition());
		MIRFeature formula = field.getFeatures().get(0);
		assertEquals("=[Revenue]", formula.getName());
		assertEquals("Formulas", formula.getClassifier().getName());
		assertEquals("Revenue by Country", find(MIRReportText.class, "Header Title").getValue());
		assertEquals("Country", find(MIRReportText.class, "Cell").getValue());
	}

	@Test
	void importsADocumentWhoseReportListCannotBeRead(@TempDir Path folder) throws Exception {
		File repository = copyOfSample(folder);
		// A report list that is not XML must not stop the import: the data provider part is still
		// built, but no report page is.
		Files.writeString(repository.toPath().resolve(DOCUMENT + "reports.xml"), "not xml");
		importDocument(repository);

		find(MIRReportDataSet.class, "Merged Dimensions");
		assertTrue(elements.stream().noneMatch(MIRReportPage.class::isInstance));
	}

	@Test
	void refusesADocumentWithoutDataProviders(@TempDir Path folder) throws Exception {
		File repository = copyOfSample(folder);
		// An empty data provider list must fail the import with a message that names the document
		// id.
		Files.writeString(repository.toPath().resolve(DOCUMENT + "dataproviders.xml"), "<dataproviders/>");

		MIRException refused = assertThrows(MIRException.class, () -> importDocument(repository));
		assertTrue(refused.getMessage().contains("5001"), refused.getMessage());
	}
}
