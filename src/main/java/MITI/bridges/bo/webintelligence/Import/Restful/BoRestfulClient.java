/*
 * Talks to a biprws REST service. A logon call stores a session token, and each later call builds
 * a URL under the base URL, sends the token in a header and returns the XML body as a string.
 * Every request takes the same path: a storage file is looked up in the BackupStorage by method
 * and URL, and the network is used only when that file is missing or empty, in which case
 * executeRequest writes the response into it before it is read back. One of the login forms must
 * run before any method that calls checkSession, and logout clears the token. CMS queries are
 * POSTed as an XML body and can be followed across pages through Atom "next" links.
 */
package MITI.bridges.bo.webintelligence.Import.Restful;

import MITI.MIRException;
import MITI.bridges.bo.atom.AtomEntry;
import MITI.bridges.bo.atom.AtomFeed;
import MITI.bridges.bo.atom.AtomLink;
import MITI.bridges.bo.atom.AtomParser;
import MITI.bridges.bo.common.XmlParser;
import MITI.bridges.bridgelib.BackupStorage;
import MITI.messages.MIRBoCommon.MBI_BOCOM;
import MITI.messages.MIRModelBridge.BLIB;
import MITI.util.file.FileUtil;
import MITI.util.log.MIRLogger;
import MITI.util.rest.RestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds one session at a time. sessionToken is set by getSessionToken and cleared by logout, and
 * createdRestSession tells logout whether this client opened the session itself.
 */
public class BoRestfulClient {
    /**
     * HTTP method names passed to executeRequest. They also begin the storage key built by
     * getLocalStorageFile, so a GET and a POST to the same URL map to different stored files.
     */
    private static final String POST = "POST";
    private static final String GET = "GET";

    /**
     * Matched case-insensitively against the name attribute of attr elements in the logon
     * templates and in the logon response.
     */
    private static final String ATTR_USER_NAME = "userName";
    private static final String ATTR_PASSWORD = "password";
    private static final String ATTR_AUTH = "auth";
    private static final String ATTR_LOGON_TOKEN = "logonToken";

    /**
     * Path segment that the constructor makes the base URL end with, so every path handed to
     * prepareUrl resolves under the service root.
     */
    private static final String BIPRWS = "biprws";

    // Constants for Accept headers
    private static final String ACCEPT_APPLICATION_XML = "application/xml";
    /**
     * Sent instead of application/xml by the data provider specification, report specification and
     * report export requests.
     */
    private static final String ACCEPT_TEXT_XML = "text/xml";

    // Constants for content headers
    private static final String CONTENT_TYPE_APPLICATION_XML = "application/xml";

    // Fields to handle session
    private String sessionToken = null;
    /**
     * True after the user/password login and false after the serialized-session login. logout
     * sends the logoff request only when it is true, so a session taken over from a token is left
     * open on the server.
     */
    private boolean createdRestSession;

    // Fields to work with file base
    private BackupStorage fileStorage;
    /**
     * Sent as Accept-Charset and used to decode error bodies. Successful response bodies are read
     * back with FileUtil.UTF8 at every call site.
     */
    private String charset = "UTF-8";
    /**
     * Assigned only in the constructor and not changed afterwards.
     */
    private String baseUrl;                 // Base url for all requests
    /**
     * Connect timeout in milliseconds, fixed at 120000 (two minutes) by the constructor. The read
     * timeout is set separately to 60000 in openConnection.
     */
    private int TIMEOUT;

    /**
     * Together these build the CMS query in cmsQueryOlapConnectionProperties: the SI_KIND filter
     * value, and the comma-separated property list placed after SELECT.
     */
    private static final String OLAP_CONNECTION_KIND = "CommonConnection";
    private static final String OLAP_CONNECTION_PROPERTIES = "SI_ID, SI_NAME, SI_CONNECTION_PARAMETERS, SI_CONNECTION_TYPE, SI_CUBE_CAPTION, SI_SERVER, SI_PROVIDER_CAPTION, SI_CATALOG_CAPTION";

    /**
     * Normalises the base URL once, so that every later prepareUrl call can join a relative path
     * onto it without further checks.
     */
    public BoRestfulClient(String baseUrl, BackupStorage fileStorage, MIRLogger log) {
        this.baseUrl = baseUrl;
        this.fileStorage = fileStorage;
        this.TIMEOUT = 120000;

        // Make sure the URL points to the biprws service root
        if ( !this.baseUrl.endsWith(BIPRWS) && !this.baseUrl.endsWith(BIPRWS + "/") ) {
            // Both ".../biprws" and ".../biprws/" count as already pointing at the root. Anything
            // else gets the segment appended through RestUtil.appendURLPath, and this happens
            // before the scheme check below.
            this.baseUrl = RestUtil.appendURLPath(this.baseUrl, BIPRWS);
        }
        if (this.baseUrl.indexOf("://") < 0) {
            // If the protocol is not specified, assume http
            BLIB.DBG_DEBUG.log("Connection protocol is not specified in server url. Assuming 'http'");
            this.baseUrl = String.format("http://%s", this.baseUrl);
        }
        // Only the connect timeout is logged here. The 60-second read timeout is applied per
        // connection in openConnection.
        BLIB.DBG_DEBUG.log("Using http socket timeout: " + TIMEOUT + " milliseconds");
    }

    /**
     * Guard used by the login and template methods before any URL is built.
     */
    private boolean hasBaseUrl() {
        return (this.baseUrl != null) && !this.baseUrl.isEmpty();
    }

    /**
     * A session counts as valid when a base URL exists and the token is a non-empty string. The
     * token is not checked against the server, so an expired token still passes.
     */
    private boolean isSessionValid() {
        return hasBaseUrl() && (this.sessionToken != null) && !this.sessionToken.isEmpty();
    }

    // Generates an exception if session is not valid
    private void checkSession() throws MIRException {
        // Called first by the document, report, variable and link methods, so they fail with a
        // MIRException before any URL is built or any stored file is looked up.
        if (!isSessionValid()) {
            throw new MIRException("No valid user session is found!");
        }
    }

    private String prepareUrl(String path) {
        // Paths are relative to the base URL and may carry a query string, as in
        // "raylight/v1/documents/?limit=50". RestUtil does the joining.
        return RestUtil.appendURLPath(baseUrl, path);
    }

    private void executeGetRequest(HttpURLConnection conn, String requestUrl, File dataFile) throws MIRException {
        // A GET carries no body. postData is null, so executeRequest skips the output stream.
        executeRequest(conn, requestUrl, GET, dataFile, null);
    }

    private void executePostRequest(HttpURLConnection conn, String requestUrl, File dataFile, String postData) throws MIRException {
        // The body string is written as UTF-8 bytes. A null or empty body leaves the POST without
        // one, as logout does.
        executeRequest(conn, requestUrl, POST, dataFile, postData);
    }

    // Opens HTTP connection to the specified URL
    private HttpURLConnection openConnection(String urlString) throws MIRException {
        URL url;
        HttpURLConnection conn = null;
        // Each request gets a fresh connection, which executeRequest disconnects when it finishes.
        // All three failure kinds below produce the same message naming the URL and the exception
        // text.
        try {
            url = new URL(urlString);
            conn = RestUtil.openConnection(url);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(60000);   // 60 sec read timeout
        } catch (MalformedURLException e) {
            throw new MIRException(MBI_BOCOM.ERR_CONNECTING_TO_URL.getMessage(urlString, e.toString()), e);
        } catch (IOException e) {
            throw new MIRException(MBI_BOCOM.ERR_CONNECTING_TO_URL.getMessage(urlString, e.toString()), e);
        } catch (GeneralSecurityException e) {
            throw new MIRException(MBI_BOCOM.ERR_CONNECTING_TO_URL.getMessage(urlString, e.toString()), e);
        }
        return conn;
    }

    /*
     * Returns the local file where the http response
     * for a specific request should be stored
     *     method - request method, e.g. "GET"
     *     url - request url
     *     prefix - first part of file name
     *     suffix - last part of file name
     */
    private File getLocalStorageFile(String method, String url, String prefix, String suffix) throws MIRException {
        String request = method + " " + url;
        // BackupStorage picks the file from the key "<method> <url>" together with the prefix and
        // suffix. Callers rely on the same request mapping to the same file, since the file's
        // presence decides whether the network is used at all.
        return fileStorage.getFile(request, prefix, suffix);
    }

    // Checks that local storage file is available to use
    private boolean isAvailable(File localStorageFile) {
        // A zero-length file counts as missing. An empty response, such as a 204 with no body, is
        // therefore fetched again on the next identical call instead of being replayed.
        boolean fileExists = localStorageFile.exists();
        long size = localStorageFile.length();
        // should exist and should be of non-zero size
        return fileExists && (size > 0);
    }

    // Executes HTTP request to specified URL
    private void executeRequest(HttpURLConnection conn, String requestUrl,
            String method, File dataFile, String postData) throws MIRException {
        InputStream is = null;
        OutputStream os = null;
        try {
            // Output is enabled for every request, GET included, but only a non-empty postData is
            // actually written.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept-Charset", charset);
            if ((postData != null) && !postData.isEmpty()) {
                os = conn.getOutputStream();
                os.write(postData.getBytes(FileUtil.UTF8));
                os.flush();
            }

            //Check response code
            int responseCode = conn.getResponseCode();
            // Only 200 and 204 count as success. Any other code, including another 2xx such as
            // 201, takes the error branch and throws.
            if ((responseCode == 200) || (responseCode == 204)) {
                is = conn.getInputStream();
                // The whole response body is streamed into dataFile, which the caller then reads
                // back. This method returns nothing itself.
                RestUtil.downloadFile(is, dataFile);
            } else {
                // The status code, the reason phrase and any error body the server supplies are
                // logged and put into the exception text. For example, a 401 yields "401" plus
                // "Unauthorized: <body>".
                String responseMessage = conn.getResponseMessage();
                String errorOutput = "";
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    errorOutput = RestUtil.readStream(errorStream, charset);
                }
                BLIB.DBG_DEBUG.log("Server response: " + errorOutput);

                throw new MIRException(MBI_BOCOM.ERR_CONNECTING_TO_URL.getMessage(
                        requestUrl, String.valueOf(responseCode), responseMessage + ": " + errorOutput));
            }
        } catch (IOException e) {
            // I/O failures, including those raised by getResponseCode, are wrapped with an empty
            // status-code field and the exception message.
            throw new MIRException(MBI_BOCOM.ERR_CONNECTING_TO_URL.getMessage(requestUrl, "", e.getMessage()), e);
        } finally {
            // The connection is released on every path: success, HTTP error and IOException alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fetches the credential logon template from logon/long and returns its text, which
     * formatLoginString(template, userName, password, auth) fills in. A stored copy is reused when
     * present. Null is returned only when there is no base URL.
     */
    private String getLoginTemplate() throws MIRException {
        if (!hasBaseUrl()) {
            BLIB.DBG_DEBUG.log("Can't get login template: base URL is not specified");
            return null;
        }
        // Get login template from /logon/long
        String requestUrl = prepareUrl("logon/long");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "LogonLong_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Same flow as getLoginTemplate, but for logon/token. Its template carries the tokenType and
     * logonToken attributes that formatLoginString(template, logonToken) fills in.
     */
    private String getLoginTemplateForSerializedSession() throws MIRException {
        if (!hasBaseUrl()) {
            BLIB.DBG_DEBUG.log("Can't get login template: base URL is not specified");
            return null;
        }
        // Get login template from /logon/token
        String requestUrl = prepareUrl("logon/token");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "LogonToken_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Parses the template, writes the user name, password and authentication type into the text of
     * each attr element whose name attribute matches (ignoring case), and serialises the result.
     * Attr elements with other names keep the template's text. Returns null when the template has
     * no attr element at all.
     */
    private String formatLoginString(String template, String userName, String password, String auth) throws MIRException {
        Document doc = XmlParser.parseXMLString(template);
        NodeList attrElements = doc.getElementsByTagName("attr");
        if (XmlParser.isEmpty(attrElements)) {
            return null;
        }
        int n = attrElements.getLength();
        for (int i = 0; i < n; i++) {
            Element el = (Element) attrElements.item(i);
            String name = el.getAttribute("name");
            if (ATTR_USER_NAME.equalsIgnoreCase(name)) {
                el.setTextContent(userName);
            } else if (ATTR_PASSWORD.equalsIgnoreCase(name)) {
                el.setTextContent(password);
            } else if (ATTR_AUTH.equalsIgnoreCase(name)) {
                el.setTextContent(auth);
            }
        }
        return serializeDocument(doc);
    }

    /**
     * Fills the token template. The attr named tokenType gets the fixed text serializedSession,
     * and the attr named logonToken gets the caller's token. Returns null when no attr element
     * exists.
     */
    private String formatLoginString(String template, String logonToken) throws MIRException {
        Document doc = XmlParser.parseXMLString(template);
        NodeList attrElements = doc.getElementsByTagName("attr");
        if (XmlParser.isEmpty(attrElements)) {
            return null;
        }
        int n = attrElements.getLength();
        for (int i = 0; i < n; i++) {
            Element el = (Element) attrElements.item(i);
            String name = el.getAttribute("name");
            if ("tokenType".equalsIgnoreCase(name)) {
                el.setTextContent("serializedSession");
            } else if (ATTR_LOGON_TOKEN.equalsIgnoreCase(name)) {
                el.setTextContent(logonToken);
            }
        }
        return serializeDocument(doc);
    }

    /**
     * Writes the DOM back to text with an identity Transformer and indentation turned on. Every
     * transformer failure, configuration errors included, is rethrown as MIRException.
     */
    private String serializeDocument(Document doc) throws MIRException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);

        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer xslTransformer = factory.newTransformer();
            xslTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
            xslTransformer.transform(domSource, sr);
        } catch (TransformerConfigurationException e) {
            throw new MIRException(e);
        } catch (TransformerFactoryConfigurationError e) {
            throw new MIRException(e);
        } catch (TransformerException e) {
            throw new MIRException(e);
        }
        return sw.toString();
    }

    /**
     * POSTs the filled logon XML to the given path and keeps the text of the response's logonToken
     * attr in sessionToken, which later requests send through setSessionHeader. The storage key is
     * only POST plus the URL, not the credentials, so once a logon response is stored for a URL it
     * is replayed for any user name and password.
     */
    private void getSessionToken(String logonString, String url) throws MIRException {
        if (!hasBaseUrl()) {
            throw new MIRException("Can't get logon token: base URL is not specified");
        }

        String requestUrl = prepareUrl(url);

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(POST, requestUrl, "Login_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl); // throws MIRException

            conn.setRequestProperty("content-type", CONTENT_TYPE_APPLICATION_XML);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            executePostRequest(conn, requestUrl, localStorageFile, logonString);
        }

        String sessionTemplate = FileUtil.readContent(localStorageFile, FileUtil.UTF8);
        // A null read leaves sessionToken as it was and returns without error.
        if (sessionTemplate == null) {
            return;
        }

        Document doc = XmlParser.parseXMLString(sessionTemplate);
        // Unlike the template methods, which return null, a response without attr elements is an
        // error here.
        NodeList attrElements = doc == null ? null : doc.getElementsByTagName("attr");
        if (XmlParser.isEmpty(attrElements)) {
            throw new MIRException("Failed to parse login template");
        }
        int n = attrElements.getLength();
        for (int i = 0; i < n; i++) {
            Element el = (Element) attrElements.item(i);
            String name = el.getAttribute("name");
            // The first logonToken attr wins. When none is present the loop ends and sessionToken
            // keeps its previous value, which checkSession then judges.
            if (ATTR_LOGON_TOKEN.equalsIgnoreCase(name)) {
                this.sessionToken = el.getTextContent();
                return;
            }
        }
    }

    // Sets session header to HTTP connection
    private void setSessionHeader(HttpURLConnection conn) {
        // The token is wrapped in double quotes, so a token abc is sent as "abc".
        conn.setRequestProperty("X-SAP-LogonToken", "\"" + sessionToken + "\"");
    }

    /**
     * Credential login in a fixed order: fetch the logon/long template, fill it in, POST it back
     * to logon/long to obtain the token, then mark the session as created here so that logout will
     * end it.
     */
    public void login(String userName, String password, String auth) throws MIRException {
        if (!hasBaseUrl()) {
            throw new MIRException("Can't login: base URL is not specified");
        }
        String loginTemplate = getLoginTemplate();
        String loginString = formatLoginString(loginTemplate, userName, password, auth);
        getSessionToken(loginString, "logon/long");
        this.createdRestSession = true;
    }

    /**
     * Logs on with an existing serialized session through logon/token. createdRestSession is set
     * to false, so logout drops the token locally but does not send logoff.
     */
    public void login(String serializedSession) throws MIRException {
        if (!hasBaseUrl()) {
            throw new MIRException("Can't login: base URL is not specified");
        }
        String loginTemplate = getLoginTemplateForSerializedSession();
        String loginString = formatLoginString(loginTemplate, serializedSession);
        getSessionToken(loginString, "logon/token");
        this.createdRestSession = false;
    }

    /**
     * Public helper that turns XML entities back into characters through commons-lang; for
     * example, "&lt;a&gt;" becomes "<a>". No request is made.
     */
    public String unescapeXml(String xml) {
        return StringEscapeUtils.unescapeXml(xml);
    }

    /**
     * Returns true when there is no session to end. Otherwise the result is true only when a
     * logoff request was actually sent; a serialized session, a failed request or an already
     * stored logoff response all give false. sessionToken is cleared in each of these cases, so
     * checkSession fails until the next login.
     */
    public boolean logout() {
        if (!isSessionValid()) {
            return true;
        }

        boolean success = false;
        if (this.createdRestSession) {       // don't log off if it was a serialized session
            String requestUrl = prepareUrl("logoff");
            try {
                // Check whether the data is available in local storage
                File localStorageFile = getLocalStorageFile(POST, requestUrl, "Logoff_", ".xml");
                if (!isAvailable(localStorageFile)) {
                    HttpURLConnection conn = openConnection(requestUrl);
                    conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

                    setSessionHeader(conn);

                    executePostRequest(conn, requestUrl, localStorageFile, null);
                    success = true;
                }
            } catch (MIRException e) {
                // A failed logoff is logged rather than thrown, so the token is still cleared
                // below.
                BLIB.DBG_DEBUG.log(e, e.getMessage());
                success = false;
            }
        }

        this.sessionToken = null;

        return success;
    }

    /**
     * Requests the document list with limit=50 in the query string. Only the response for this one
     * URL is fetched and returned; no further pages are requested here.
     */
    public String getDocumentList() throws MIRException {
        checkSession();

        // Getting list of all documents with a specified paging limit
        String requestUrl = prepareUrl("raylight/v1/documents/?limit=50");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "Documents_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Fetches an info-store object by id. It shares the InfoObject_ file prefix with
     * getObjectInfoByCuid, but the URLs differ, so the storage keys do too.
     */
    public String getObjectInfoById(String objectId) throws MIRException {
        checkSession();

        // Getting object info about a specified object by Id
        String requestUrl = prepareUrl(String.format("infostore/%s", objectId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "InfoObject_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Returns the XML from documents/{id}/properties. Like the other document methods, it checks
     * the session, then serves the stored file or fetches and stores it.
     */
    public String getDocumentProperties(String objectId) throws MIRException {
        checkSession();

        // Getting Document properties about a specified object by Id
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/properties", objectId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentProperties_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Returns the data-provider list of a document. Details for a single provider come from
     * getDataProvider and getDataProviderSpecification.
     */
    public String getDataProviders(String documentId) throws MIRException {
        checkSession();

        // Getting Document data providers for a specified document
        // Returns a list of references to the data providers
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/dataproviders", documentId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentDataProviders_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Both ids are inserted into the path as given, with no URL encoding.
     */
    public String getDataProvider(String documentId, String dataProviderId) throws MIRException {
        checkSession();

        // Getting a specified data provider of a specified document
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/dataproviders/%s", documentId, dataProviderId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentDataProvider_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Asks for text/xml rather than application/xml, on the /specification subpath.
     */
    public String getDataProviderSpecification(String documentId, String dataProviderId) throws MIRException {
        checkSession();

        // Getting Document data provider specification
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/dataproviders/%s/specification", documentId, dataProviderId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentDataProviderSpec_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_TEXT_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Returns the list of variables of the document from documents/{id}/variables.
     */
    public String getDocumentVariables(String documentId) throws MIRException {
        checkSession();

        // Getting Document variables for a specified document
        // Returns a list of variables
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/variables", documentId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentVariables_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * The variable name is inserted into the path as given, without URL encoding, so spaces or
     * slashes in it reach the URL unchanged.
     */
    public String getDocumentVariable(String documentId, String variableName) throws MIRException {
        checkSession();

        // Getting Document variable for a specified document
        // Returns a variable specification
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/variables/%s", documentId, variableName));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentVariable_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Returns the link list of the document from documents/{id}/links.
     */
    public String getDocumentLinks(String documentId) throws MIRException {
        checkSession();

        // Getting Document links for a specified document
        // Returns a list with links
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/links", documentId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentLinks_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Fetches one link from documents/{id}/links/{linkId}, with the session header and the same
     * store-then-read flow.
     */
    public String getDocumentLink(String documentId, String linkId) throws MIRException {
        checkSession();

        // Getting Document link for specified link id and document
        // Returns a specified link
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/links/%s", documentId, linkId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentLink_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * The CUID is prefixed with cuid_ in the infostore path; for example, cuid ABC gives
     * infostore/cuid_ABC.
     */
    public String getObjectInfoByCuid(String cuid) throws MIRException {
        checkSession();

        // Getting object info about a specified object by CUID
        String requestUrl = prepareUrl(String.format("infostore/cuid_%s", cuid));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "InfoObject_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Requests documents/{id}/dataproviders/mappings for mainDocumentId with a plain GET and the
     * session header.
     */
    public String getDataProviderMappings(String mainDocumentId, String variablesSpec, String overwriteLiveConnection) throws MIRException {
        checkSession();

        // Getting Document data provider mappings for a specified document
        // Returns a list of mappings
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/dataproviders/mappings", mainDocumentId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentDataProviderMappings_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Returns the report list of the document from documents/{id}/reports.
     */
    public String getDocumentReports(String documentId) throws MIRException {
        checkSession();

        // Getting Document reports for a specified document
        // Returns a list with reports
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/reports", documentId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentReports_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Targets the report's /specification subpath and asks for text/xml.
     */
    public String getDocumentReport(String documentId, String reportId) throws MIRException {
        checkSession();

        // Getting Document report for a specified document
        // Returns a report specification (an XML)
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/reports/%s/specification", documentId, reportId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentReportSpec_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_TEXT_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Lists the elements of one report under documents/{id}/reports/{reportId}/elements.
     */
    public String getDocumentReportElements(String documentId, String reportId) throws MIRException {
        checkSession();

        // Getting list of all elements in a report for a specified document
        // Returns a list with elements
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/reports/%s/elements", documentId, reportId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentReportElements_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * All three ids go into the path as given.
     */
    public String getDocumentReportElement(String documentId, String reportId, String elementId) throws MIRException {
        checkSession();

        // Getting a specified element in a report for a specified document
        // Returns a specified element
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/reports/%s/elements/%s", documentId, reportId, elementId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentReportElement_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Uses the report path without a subpath and asks for text/xml. Its storage file is separate
     * from getDocumentReport's because the URLs differ.
     */
    public String exportReportToXml(String documentId, String reportId) throws MIRException {
        checkSession();

        // Getting a specified report of a specified document as XML
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/reports/%s", documentId, reportId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentReportXml_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_TEXT_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Returns the variants listed under documents/{id}/variants.
     */
    public String getDocumentVariants(String documentId) throws MIRException {
        checkSession();

        // Getting list of all document variants for a specified main document
        // Returns a list with variants
        String requestUrl = prepareUrl(String.format("raylight/v1/documents/%s/variants", documentId));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "DocumentVariants_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Unlike most methods here, it neither checks the session nor sends the token header, so it
     * can run before login.
     */
    public String getAbout() throws MIRException {
        // Getting BO environment info
        String requestUrl = prepareUrl("raylight/v1/about");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "RaylightAbout_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Builds SELECT <OLAP properties> FROM CI_APPOBJECTS WHERE SI_KIND='CommonConnection' AND
     * SI_ID=<id>, POSTs it through cmsQuery and returns the first Atom entry, or null when
     * AtomParser yields no feed. An id of " 17 " becomes SI_ID=17. A non-numeric id throws before
     * any request is made.
     */
    public AtomEntry cmsQueryOlapConnectionProperties(String id) throws MIRException {
        AtomFeed feed = AtomParser.parseFeed(cmsQuery(
                OLAP_CONNECTION_PROPERTIES,
                "CI_APPOBJECTS",
                "SI_KIND='" + OLAP_CONNECTION_KIND + "' AND SI_ID=" + toNumericId(id)));

        return (feed == null) ? null : feed.getFirstEntry();
    }

    // SI_ID values are numeric; normalize the id before placing it in a CMS query
    private static String toNumericId(String id) throws MIRException {
        // Null and non-numeric ids are rejected with MIRException. A valid id is trimmed and
        // reprinted as a long, so " 0042 " becomes "42" and "+42" becomes "42"; only digits and an
        // optional minus sign reach the query text.
        if (id == null) {
            throw new MIRException("Invalid object id: null");
        }
        try {
            return String.valueOf(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            throw new MIRException("Invalid object id: " + id, e);
        }
    }

    private String cmsQuery(String properties, String collection, String condition) throws MIRException {
        // Joins the parts with the SELECT, FROM and WHERE keywords and single spaces, adding no
        // quoting of its own; callers supply a ready condition.
        return cmsQuery("SELECT " + properties + " FROM " + collection + " WHERE " + condition);
    }

    public String cmsQuery(String query) throws MIRException {
        // Public entry for a raw CMS query string, POSTed to v1/cmsquery. Returns the first page
        // of the response as XML text.
        String url = prepareUrl("v1/cmsquery");
        return cmsQuery(url, query);
    }

    private String cmsQuery(String url, String query) throws MIRException {
        // The storage key adds the query to the URL. Different queries against the same endpoint,
        // and each page URL of a paginated query, therefore get their own stored file.
        File file = getLocalStorageFile(POST, url + " " + query, "CMSQuery_", ".xml");
        if (!isAvailable(file)) {
            HttpURLConnection conn = openConnection(url);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);
            conn.setRequestProperty("Content-Type", CONTENT_TYPE_APPLICATION_XML);

            setSessionHeader(conn);

            // The body is the query wrapped by createCmsQueryRequest. checkSession is not called,
            // so the request goes out with whatever token is currently held.
            executePostRequest(conn, url, file, createCmsQueryRequest(query));
        }
        return FileUtil.readContent(file, FileUtil.UTF8);
    }

    /**
     * Builds the attrs XML body with one attr named query. The query text is XML-escaped, so
     * SI_ID<5 is written as SI_ID&lt;5 and operators or quotes can't break the markup.
     */
    private String createCmsQueryRequest(String query) {
        return
        new StringBuilder()
                .append("<attrs xmlns=\"http://www.sap.com/rws/bip\">\n")
                .append("<attr name=\"query\" type=\"string\">")
                .append(StringEscapeUtils.escapeXml(query))
                .append("</attr>\n")
                .append("</attrs>")
                .toString();
    }

    /**
     * Collects the entries of every page of a CMS query. The first page comes from
     * cmsQuery(query), and each later page from POSTing the same query to the feed's next href.
     * For example, a three-page result is read as page one, then its next link to page two, then
     * to page three, whose missing next link (or next equal to self) ends the loop.
     */
    public List<AtomEntry> cmsPaginatedQuery(String query) throws MIRException {
        List<AtomEntry> entries = new ArrayList<AtomEntry>();
        String url;

        String xml = cmsQuery(query);

        do {
            // Reset on each pass, so that a page without a usable next link ends the loop.
            url = null;

            AtomFeed feed = AtomParser.parseFeed(xml);

            if (feed != null) {
                entries.addAll(feed.getEntries());

                AtomLink linkSelf = feed.getLinkByRel("self");
                AtomLink linkNext = feed.getLinkByRel("next");

                // Follow the "next" link until it points back to the current page
                if (linkSelf != null && (linkSelf.getHref() != null) &&
                        linkNext != null && (linkNext.getHref() != null) &&
                        !(linkSelf.getHref().equals(linkNext.getHref()))) {
                    url = linkNext.getHref();
                }

                if (url != null) {
                    // Later pages are posted to the absolute next href as returned, not to a path
                    // joined with the base URL.
                    xml = cmsQuery(url, query);
                }
            }
        } while ((url != null) && (xml != null));

        return entries;
    }

    /**
     * The connection, spreadsheet and server methods below build their URL the same way but skip
     * checkSession, although they still send the token header.
     */
    public String getConnections() throws MIRException {
        // Getting list of connections
        String requestUrl = prepareUrl("raylight/v1/connections");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "Connections_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * The id goes into the path as given. Unlike in cmsQueryOlapConnectionProperties, it is not
     * normalised.
     */
    public String getConnection(String id) throws MIRException {
        // Getting Connection specified by Id
        String requestUrl = prepareUrl(String.format("raylight/v1/connections/%s", id));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "Connection_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Same store-then-read flow as getConnections, under raylight/v1/bwconnections.
     */
    public String getBWConnections() throws MIRException {
        // Getting list of BW connections
        String requestUrl = prepareUrl("raylight/v1/bwconnections");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "BWConnections_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * The id is inserted into the bwconnections path without checks or encoding.
     */
    public String getBWConnection(String id) throws MIRException {
        // Getting BW Connection specified by Id
        String requestUrl = prepareUrl(String.format("raylight/v1/bwconnections/%s", id));

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "BWConnection_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Returns the spreadsheet list from raylight/v1/spreadsheets, with the token header but no
     * session check.
     */
    public String getSpreadsheets() throws MIRException {
        // Getting list of Spreadsheets
        String requestUrl = prepareUrl("raylight/v1/spreadsheets");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "Spreadsheets_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * v1/about sits directly under the service root, unlike getAbout's raylight/v1/about, and this
     * method sends the token header.
     */
    public String getAboutPage() throws MIRException {
        // Getting info managed by the About page.
        String requestUrl = prepareUrl("v1/about");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "About_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Returns the server list from bionbi/server/list.
     */
    public String getServerList() throws MIRException {
        // Getting list of Servers
        String requestUrl = prepareUrl("bionbi/server/list");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "Servers_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }

    /**
     * Uses bionbi/server without the list suffix, so it gets its own stored file under the
     * ServerStatistics_ prefix.
     */
    public String getServerStatistics() throws MIRException {
        // Getting Servers statistics
        String requestUrl = prepareUrl("bionbi/server");

        // Check whether the data is available in local storage
        File localStorageFile = getLocalStorageFile(GET, requestUrl, "ServerStatistics_", ".xml");
        if (!isAvailable(localStorageFile)) {
            HttpURLConnection conn = openConnection(requestUrl);
            conn.setRequestProperty("accept", ACCEPT_APPLICATION_XML);

            setSessionHeader(conn);

            executeGetRequest(conn, requestUrl, localStorageFile);
        }
        return FileUtil.readContent(localStorageFile, FileUtil.UTF8);
    }
}
