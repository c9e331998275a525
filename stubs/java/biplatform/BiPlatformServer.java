// Stand-in for the BI platform's RESTful web service (/biprws), which can't be had here: a plain
// HTTP server on a loopback port that serves a repository folder. It logs on the users of the
// folder's users file and keeps their live sessions, answers a stored file for each GET path, and
// evaluates CMS queries over the stored CMS objects, a page at a time.
package biplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BiPlatformServer {
    private static final String BIP_NAMESPACE = "http://www.sap.com/rws/bip";
    private static final Pattern SELECT = Pattern.compile(
            "SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|(-?\\d+))");

    private final File repository;
    private final int pageSize;
    private final Properties users = new Properties();
    /**
     * Live tokens stay in this set until logoff or until the server stops, with no timeout, unlike
     * the real service, whose logon tokens expire.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /**
     * Serves the repository folder on 127.0.0.1 at that port (0 picks a free one); CMS queries
     * answer pageSize objects a page.
     */
    public BiPlatformServer(File repository, int port, int pageSize) throws IOException {
        this.repository = repository;
        this.pageSize = pageSize;
        try (FileReader reader = new FileReader(new File(repository, "users.properties"), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        // Without TCP_NODELAY, every answer of the JDK's server waits on the peer's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/biprws/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public void stop() {
        server.stop(0);
    }

    // BiPlatformServer <repository folder> [port, default 6405] [CMS query page size, default 50]
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: BiPlatformServer <repository folder> [port] [page size]");
            System.exit(2);
        }
        BiPlatformServer server = new BiPlatformServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 6405, args.length > 2 ? Integer.parseInt(args[2]) : 50);
        System.out.println("Stand-in BI platform: http://127.0.0.1:" + server.getPort() + "/biprws on " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/biprws/".length()).replaceAll("/+$", "");
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = exchange.getRequestHeaders().getFirst("X-SAP-LogonToken");
            token = (token == null) ? "" : token.replace("\"", "");

            if (path.equals("logon/long") || path.equals("logon/token")) {
                if (method.equals("GET")) {
                    respond(exchange, method, path, 200, path.equals("logon/long")
                            ? attrs("userName", "", "password", "", "auth", "secEnterprise")
                            : attrs("tokenType", "token", "logonToken", ""));
                } else {
                    String newToken = logon(path, readAttrs(body));
                    respond(exchange, method, path, newToken == null ? 401 : 200,
                            newToken == null ? error("Logon refused") : attrs("logonToken", newToken));
                }
            } else if (!path.equals("raylight/v1/about") && !sessions.contains(token)) {
                respond(exchange, method, path, 401, error("No live session"));
            } else if (method.equals("POST") && path.equals("logoff")) {
                sessions.remove(token);
                respond(exchange, method, path, 200, "");
            } else if (method.equals("POST") && path.equals("v1/cmsquery")) {
                // The page size is the one fixed by the constructor, and only a query string that
                // starts with page= is read, whereas the real service also takes a pagesize
                // parameter from the request.
                String page = exchange.getRequestURI().getQuery();
                String feed = cmsQuery(readAttrs(body).get("query"),
                        (page != null && page.startsWith("page=")) ? Integer.parseInt(page.substring(5)) : 1);
                respond(exchange, method, path, feed == null ? 400 : 200, feed == null ? error("Cannot read the query") : feed);
            } else if (method.equals("GET") && new File(repository, path + ".xml").isFile()) {
                respond(exchange, method, path, 200, Files.readString(new File(repository, path + ".xml").toPath()));
            } else {
                respond(exchange, method, path, 404, error("Not found: " + path));
            }
        } catch (Exception e) {
            respond(exchange, method, path, 500, error(e.toString()));
        }
    }

    // A new session token for a user and password of the users file, or for a live serialized session; else null.
    private String logon(String path, Map<String, String> attrs) {
        // Only secEnterprise authentication, checked against the plain users file, is accepted
        // here; the real service also logs on through other types such as secLDAP and secWinAD.
        boolean accepted = path.equals("logon/long")
                ? "secEnterprise".equals(attrs.get("auth")) && attrs.get("password") != null
                        && attrs.get("password").equals(users.getProperty(String.valueOf(attrs.get("userName"))))
                : "serializedSession".equals(attrs.get("tokenType")) && sessions.contains(attrs.get("logonToken"));
        if (!accepted) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        return token;
    }

    /**
     * Evaluates "SELECT cols FROM collection WHERE a='x' AND b=1" over the attrs files of the
     * repository's cms/collection folder, and answers that page of the matching objects as an Atom
     * feed with a self link and, while pages remain, a next link. Returns null for a query that
     * can't be read.
     */
    private String cmsQuery(String query, int page) throws Exception {
        // Only a SELECT over one collection with equality conditions joined by AND is read here,
        // so a query using OR, LIKE, IN or ORDER BY, which the real CMS query language allows,
        // gives null and then a 400 answer.
        Matcher select = (query == null) ? null : SELECT.matcher(query.trim());
        if (select == null || !select.matches()) {
            return null;
        }
        Map<String, String> conditions = new HashMap<>();
        if (select.group(3) != null) {
            for (String condition : select.group(3).trim().split("(?i)\\s+AND\\s+")) {
                Matcher matcher = CONDITION.matcher(condition);
                if (!matcher.matches()) {
                    return null;
                }
                conditions.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
        }

        List<Map<String, Element>> matches = new ArrayList<>();
        File[] files = new File(new File(repository, "cms"), select.group(2)).listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                Map<String, Element> object = new HashMap<>();
                NodeList attrList = parse(Files.readString(file.toPath())).getElementsByTagName("attr");
                for (int i = 0; i < attrList.getLength(); i++) {
                    object.put(((Element) attrList.item(i)).getAttribute("name"), (Element) attrList.item(i));
                }
                boolean match = true;
                for (Map.Entry<String, String> condition : conditions.entrySet()) {
                    Element attr = object.get(condition.getKey());
                    match &= (attr != null) && attr.getTextContent().equals(condition.getValue());
                }
                if (match) {
                    matches.add(object);
                }
            }
        }

        String href = "http://127.0.0.1:" + getPort() + "/biprws/v1/cmsquery?page=";
        Document feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) feed.appendChild(feed.createElement("feed"));
        root.setAttribute("xmlns", "http://www.w3.org/2005/Atom");
        addLink(root, "self", href + page);
        if (page * pageSize < matches.size()) {
            addLink(root, "next", href + (page + 1));
        }
        for (Map<String, Element> object : matches.subList(Math.min((page - 1) * pageSize, matches.size()),
                Math.min(page * pageSize, matches.size()))) {
            Element attrs = (Element) root.appendChild(feed.createElement("entry"))
                    .appendChild(feed.createElement("content")).appendChild(feed.createElement("attrs"));
            attrs.setAttribute("xmlns", BIP_NAMESPACE);
            for (String column : select.group(1).split(",")) {
                if (object.containsKey(column.trim())) {
                    attrs.appendChild(feed.importNode(object.get(column.trim()), true));
                }
            }
        }
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(feed), new StreamResult(xml));
        return xml.toString();
    }

    private static void addLink(Element feed, String rel, String href) {
        Element link = (Element) feed.appendChild(feed.getOwnerDocument().createElement("link"));
        link.setAttribute("rel", rel);
        link.setAttribute("href", href);
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    // The attrs of an <attrs> body by name; none when the body does not parse.
    private static Map<String, String> readAttrs(String body) {
        Map<String, String> attrs = new HashMap<>();
        try {
            NodeList attrList = parse(body).getElementsByTagName("attr");
            for (int i = 0; i < attrList.getLength(); i++) {
                attrs.put(((Element) attrList.item(i)).getAttribute("name"), attrList.item(i).getTextContent());
            }
        } catch (Exception e) {
            // an unreadable body has no attrs
        }
        return attrs;
    }

    // An attrs document of name/value pairs; the values here need no escaping.
    private static String attrs(String... namesAndValues) {
        StringBuilder xml = new StringBuilder("<attrs xmlns=\"" + BIP_NAMESPACE + "\">");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append("<attr name=\"").append(namesAndValues[i]).append("\" type=\"string\">")
                    .append(namesAndValues[i + 1]).append("</attr>");
        }
        return xml.append("</attrs>").toString();
    }

    private static String error(String message) {
        return "<error><message>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</message></error>";
    }

    private static void respond(HttpExchange exchange, String method, String path, int status, String body) throws IOException {
        System.out.println(method + " " + path + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every answer is XML whatever the request's Accept header asks for, while the real
        // service can also answer JSON.
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
