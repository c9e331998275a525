/*
 * Checks BoRestfulClient against a BiPlatformServer started on the sample repository. Each test
 * makes a client, logs on with a password or with a logon token, and compares the client's answers
 * with the XML files the server serves. Session counts read from the server show which logons open
 * or end sessions. Stopping the server part way shows which answers come from the client's backup
 * storage. The base class stops the server after each test.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.MIRException;
import MITI.bridges.bo.atom.AtomEntry;
import MITI.bridges.bo.atom.AtomParser;
import MITI.bridges.bridgelib.BackupStorage;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoRestfulClientTest extends StandInServerTest {
	/**
	 * Path prefix of the sample document 5001's resources in the repository; appending a part such
	 * as "reports/1" names the XML file to compare.
	 */
	private static final String DOCUMENT = "raylight/v1/documents/5001/";
	/**
	 * CMS query for the objects of kind CommonConnection; the sample repository answers it with
	 * two entries, which the paginated test reads one per page.
	 */
	private static final String COMMON_CONNECTIONS = "SELECT SI_ID, SI_NAME FROM CI_APPOBJECTS WHERE SI_KIND='CommonConnection'";

	/**
	 * The storage gets a null folder, which makes BackupStorage create a temporary folder at the
	 * first request, so each client keeps its stored answers in a folder of its own.
	 */
	private BoRestfulClient client(String url) {
		return new BoRestfulClient(url, new BackupStorage(null, false, MIRLogger.getLogger()), MIRLogger.getLogger());
	}

	/**
	 * Starts a server with the given page size and logs on as the sample user; a failed logon
	 * throws, so a test using this begins with one open session.
	 */
	private BoRestfulClient loggedOnClient(int pageSize) throws Exception {
		BoRestfulClient client = client(start(SAMPLE_REPOSITORY, pageSize));
		client.login(USER, PASSWORD, AUTH);
		return client;
	}

	/**
	 * The expected text is the file at path + ".xml" under the sample repository, e.g.
	 * "infostore/5001" gives stubs/repository/infostore/5001.xml; the path is also the failure
	 * message.
	 */
	private static void assertAnswers(String path, String answer) throws IOException {
		assertEquals(Files.readString(new File(SAMPLE_REPOSITORY, path + ".xml").toPath()), answer, path);
	}

	// A session that the stand-in opens for the sample user, as a host program would hold it.
	private String serializedSession() throws IOException {
		// Posts the logon attributes straight to the server, outside the client, so this session
		// belongs to the test and not to any client.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/biprws/logon/long").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(("<attrs><attr name=\"userName\">" + USER + "</attr><attr name=\"password\">" + PASSWORD
					+ "</attr><attr name=\"auth\">" + AUTH + "</attr></attrs>").getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Keeps only the text of the element carrying name="logonToken", e.g. <attr
		// name="logonToken" type="string">T</attr> gives T; (?s) lets .* cross line ends, and with
		// no such element the whole answer comes back unchanged.
		return answer.replaceAll("(?s).*name=\"logonToken\"[^>]*>([^<]*)<.*", "$1");
	}

	@Test
	void logsOnWithUserNameAndPassword() throws Exception {
		BoRestfulClient client = loggedOnClient(50);

		assertEquals(1, server.getSessionCount());
		assertAnswers("raylight/v1/documents", client.getDocumentList());
	}

	@Test
	void logsOnWithSerializedSession() throws Exception {
		BoRestfulClient client = client(start(SAMPLE_REPOSITORY, 50));
		client.login(serializedSession());

		// One session is the token's own, opened by serializedSession; the test expects a second
		// one after the client logs on with that token.
		assertEquals(2, server.getSessionCount());
		assertAnswers("raylight/v1/documents", client.getDocumentList());
	}

	@Test
	void logsOffTheSessionItOpened() throws Exception {
		BoRestfulClient client = loggedOnClient(50);

		// logout returns true when it ends the session the client opened; after that, calls fail
		// and a repeated logout still returns true.
		assertTrue(client.logout());
		assertEquals(0, server.getSessionCount());
		assertThrows(MIRException.class, () -> client.getDocumentReports("5001"));
		assertTrue(client.logout(), "nothing left to end");
	}

	@Test
	void leavesASerializedSessionLiveAtLogOff() throws Exception {
		BoRestfulClient client = client(start(SAMPLE_REPOSITORY, 50));
		client.login(serializedSession());

		// After a token logon, logout returns false and both sessions stay open, yet the client
		// refuses further calls.
		assertFalse(client.logout());
		assertEquals(2, server.getSessionCount());
		assertThrows(MIRException.class, () -> client.getDocumentList());
	}

	@Test
	void refusesWrongLogonsAndCallsWithoutSession() throws Exception {
		BoRestfulClient client = client(start(SAMPLE_REPOSITORY, 50));

		// None of these logons succeeds, so no session opens and the later calls are refused; the
		// server's 401 is expected in the exception message.
		assertThrows(MIRException.class, () -> client.login(USER, "wrong", AUTH));
		assertThrows(MIRException.class, () -> client.login("no-such-session"));
		assertThrows(MIRException.class, () -> client.getDocumentList());
		MIRException refused = assertThrows(MIRException.class, () -> client.getConnections());
		assertTrue(refused.getMessage().contains("401"), refused.getMessage());
		assertEquals(0, server.getSessionCount());
	}

	@Test
	void readsTheDocumentsParts() throws Exception {
		BoRestfulClient client = loggedOnClient(50);

		// Each answer must equal the XML file at the matching repository path, so the client has
		// to return the response body unchanged.
		assertAnswers("infostore/5001", client.getObjectInfoById("5001"));
		assertAnswers("infostore/cuid_AaOrdersConn0001", client.getObjectInfoByCuid("AaOrdersConn0001"));
		assertAnswers(DOCUMENT + "properties", client.getDocumentProperties("5001"));
		assertAnswers(DOCUMENT + "dataproviders", client.getDataProviders("5001"));
		assertAnswers(DOCUMENT + "dataproviders/DP0", client.getDataProvider("5001", "DP0"));
		assertAnswers(DOCUMENT + "dataproviders/DP0/specification", client.getDataProviderSpecification("5001", "DP0"));
		// With both optional arguments null, the answer is expected to be the plain mappings
		// resource.
		assertAnswers(DOCUMENT + "dataproviders/mappings", client.getDataProviderMappings("5001", null, null));
		assertAnswers(DOCUMENT + "variables", client.getDocumentVariables("5001"));
		assertAnswers(DOCUMENT + "variables/V1", client.getDocumentVariable("5001", "V1"));
		assertAnswers(DOCUMENT + "links", client.getDocumentLinks("5001"));
		assertAnswers(DOCUMENT + "links/L1", client.getDocumentLink("5001", "L1"));
		assertAnswers(DOCUMENT + "reports", client.getDocumentReports("5001"));
		assertAnswers(DOCUMENT + "reports/1/specification", client.getDocumentReport("5001", "1"));
		assertAnswers(DOCUMENT + "reports/1/elements", client.getDocumentReportElements("5001", "1"));
		assertAnswers(DOCUMENT + "reports/1/elements/5", client.getDocumentReportElement("5001", "1", "5"));
		assertAnswers(DOCUMENT + "reports/1", client.exportReportToXml("5001", "1"));
		assertAnswers(DOCUMENT + "variants", client.getDocumentVariants("5001"));
	}

	@Test
	void answersAnIdenticalRequestFromStorage() throws Exception {
		BoRestfulClient client = loggedOnClient(50);
		String first = client.getDocumentReports("5001");
		// With the server stopped, only a request already answered can succeed, from the backup
		// storage: the same reports request gives the same text, but the links request was never
		// made and fails.
		server.stop();

		assertEquals(first, client.getDocumentReports("5001"));
		assertThrows(MIRException.class, () -> client.getDocumentLinks("5001"));
	}

	@Test
	void refusesAMissingResource() throws Exception {
		BoRestfulClient client = loggedOnClient(50);

		// V9 has no file in the repository; the server's 404 is expected in the exception message.
		MIRException missing = assertThrows(MIRException.class, () -> client.getDocumentVariable("5001", "V9"));
		assertTrue(missing.getMessage().contains("404"), missing.getMessage());
	}

	@Test
	void runsCmsQueries() throws Exception {
		// A page size of 1 makes the server split the two common connections over two pages.
		BoRestfulClient client = loggedOnClient(1);

		// cmsQuery reads only the first page, so it gives one entry; cmsPaginatedQuery follows the
		// pages and gives both names in order.
		assertEquals(1, AtomParser.parseFeed(client.cmsQuery(COMMON_CONNECTIONS)).getEntries().size());
		List<String> names = new ArrayList<>();
		for (AtomEntry entry : client.cmsPaginatedQuery(COMMON_CONNECTIONS)) {
			names.add(entry.getAttributeValue("SI_NAME"));
		}
		assertEquals(List.of("BW Planning", "Sales Cube"), names);

		// The id is trimmed before use. The SI_CONNECTION_PARAMETERS value in the answer is itself
		// an attribute list, so it is parsed again to read CUBE.
		AtomEntry olap = client.cmsQueryOlapConnectionProperties(" 5030 ");
		assertEquals("SAP Business Warehouse", olap.getAttributeValue("SI_PROVIDER_CAPTION"));
		assertEquals("ZSD_Q_PLAN", AtomParser.parseAttributes(olap.getAttributeValue("SI_CONNECTION_PARAMETERS")).getAttributeValue("CUBE"));
		// 5010 is not a CommonConnection, so the query finds nothing and the method returns null
		// instead of throwing.
		assertNull(client.cmsQueryOlapConnectionProperties("5010"), "not a CommonConnection");
	}

	@Test
	void refusesANonNumericObjectId() throws Exception {
		BoRestfulClient client = loggedOnClient(50);

		// An id that is not all digits after trimming, or a null id, must throw before any query
		// is run.
		assertThrows(MIRException.class, () -> client.cmsQueryOlapConnectionProperties("5030 OR 1=1"));
		assertThrows(MIRException.class, () -> client.cmsQueryOlapConnectionProperties(null));
	}

	@Test
	void readsConnectionsAndSpreadsheets() throws Exception {
		BoRestfulClient client = loggedOnClient(50);

		assertAnswers("raylight/v1/connections", client.getConnections());
		assertAnswers("raylight/v1/connections/5040", client.getConnection("5040"));
		assertAnswers("raylight/v1/bwconnections", client.getBWConnections());
		assertAnswers("raylight/v1/bwconnections/5030", client.getBWConnection("5030"));
		assertAnswers("raylight/v1/spreadsheets", client.getSpreadsheets());
	}

	@Test
	void readsServerInformation() throws Exception {
		// getAbout needs no session and is called before logon; the other three calls come after
		// it.
		BoRestfulClient client = client(start(SAMPLE_REPOSITORY, 50));
		assertAnswers("raylight/v1/about", client.getAbout());

		client.login(USER, PASSWORD, AUTH);
		assertAnswers("v1/about", client.getAboutPage());
		assertAnswers("bionbi/server/list", client.getServerList());
		assertAnswers("bionbi/server", client.getServerStatistics());
	}
}
