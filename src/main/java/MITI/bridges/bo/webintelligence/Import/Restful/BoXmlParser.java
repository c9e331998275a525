package MITI.bridges.bo.webintelligence.Import.Restful;

import MITI.bridges.bo.atom.AtomEntry;
import MITI.bridges.bo.common.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the XML answers of the RESTful web service into the import's classes.
 */
public class BoXmlParser {

	/**
	 * Reads one data provider; the query text is cut out of the XML by the caller and given apart.
	 * Returns null when the XML does not parse.
	 */
	public static DataProvider parseDataProviderXml(String xml, String query) {
		Document doc = XmlParser.parseXMLString(xml);
		if (doc == null) {
			return null;
		}
		Element root = doc.getDocumentElement();
		// These values come from direct child elements of the root. A missing one gives null.
		DataProvider dataProvider = new DataProvider(XmlParser.getXmlElementValue(root, "id"),
				XmlParser.getXmlElementValue(root, "name"), XmlParser.getXmlElementValue(root, "dataSourceId"),
				XmlParser.getXmlElementValue(root, "dataSourceCuid"),
				XmlParser.getXmlElementValue(root, "dataSourceType"), query);

		// elements() searches all descendants, so every expression element at any depth becomes a
		// dictionary entry. A missing qualification or dataType attribute gives the empty string.
		for (Element expression : elements(root, "expression")) {
			dataProvider.getDictionary().add(new Expression(XmlParser.getXmlElementValue(expression, "id"),
					XmlParser.getXmlElementValue(expression, "name"), expression.getAttribute("qualification"),
					expression.getAttribute("dataType")));
		}
		// Property elements are read from anywhere in the document.
		dataProvider.getProperties().putAll(parseDocumentProperties(doc));
		return dataProvider;
	}

	/**
	 * Adds a BoQuery for each query of the specification: its result objects in order and, where
	 * it has a condition, the objects that the condition filters and an expression built from it.
	 * A specification that does not parse adds none.
	 */
	public static void parseQuerySpec(DataProvider dataProvider, String spec) {
		Document doc = XmlParser.parseXMLString(spec);
		if (doc == null) {
			return;
		}
		// Query and resultObjects elements are found at any depth, so result objects keep document
		// order.
		for (Element queryNode : elements(doc.getDocumentElement(), "query")) {
			BoQuery query = new BoQuery(queryNode.getAttribute("name"));
			for (Element resultObject : elements(queryNode, "resultObjects")) {
				query.getResultObjects().add(
						new ResultObject(resultObject.getAttribute("identifier"), resultObject.getAttribute("name")));
			}
			// The list also holds nested conditions, in document order. Its first element is
			// always the outermost condition, because a parent comes before its children.
			List<Element> condition = elements(queryNode, "condition");
			if (!condition.isEmpty()) {
				// Filtered objects are taken from all depths of the outer condition, so objects of
				// nested conditions are included too. An object filtered twice is listed twice.
				for (Element filteredObject : elements(condition.get(0), "filteredObject")) {
					query.getConditionObjects().add(new ObjectReference(filteredObject.getAttribute("identifier"),
							filteredObject.getAttribute("name")));
				}
				query.setConditionExpression(conditionExpression(condition.get(0)));
			}
			dataProvider.getBoQueries().add(query);
		}
	}

	// e.g. "[Country] InList ('France', 'Spain') And ([Year] Equal ('2024') Or ...)"
	private static String conditionExpression(Element condition) {
		// Recursive. A nested condition is wrapped in parentheses, and the parts are joined with
		// this condition's operator. An And holding a filter on [A] and an Or of filters on [B]
		// and [C] gives "[A] Equal ('1') And ([B] Equal ('2') Or [C] Equal ('3'))".
		List<String> parts = new ArrayList<>();
		for (Node child = condition.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && ((Element) child).getTagName().equals("condition")) {
				parts.add("(" + conditionExpression((Element) child) + ")");
			} else if (child instanceof Element && ((Element) child).getTagName().equals("filter")) {
				Element filter = (Element) child;
				List<String> values = new ArrayList<>();
				for (Element value : elements(filter, "value")) {
					values.add("'" + value.getTextContent() + "'");
				}
				// Each filter must hold a filteredObject, because get(0) throws without one.
				String object = elements(filter, "filteredObject").get(0).getAttribute("name");
				parts.add("[" + object + "] " + filter.getAttribute("operator") + " (" + String.join(", ", values) + ")");
			}
		}
		// No parts give the empty string. A single part gives no operator.
		return String.join(" " + condition.getAttribute("operator") + " ", parts);
	}

	/**
	 * Reads an infostore entry: author/name, title, updated and the attrs id, cuid, name,
	 * description and type. Returns null when the document is not an entry.
	 */
	public static InfoObject parseInfoObject(Document doc) {
		// doc must not be null.
		Element entry = doc.getDocumentElement();
		if (!entry.getTagName().equals("entry")) {
			return null;
		}
		// Without an attrs element, id, cuid, name, description and type are all null.
		AtomEntry attrs = new AtomEntry(entry);
		// The first author element at any depth supplies the name.
		List<Element> author = elements(entry, "author");
		return new InfoObject(attrs.getAttributeValue("id"), attrs.getAttributeValue("cuid"),
				attrs.getAttributeValue("name"), XmlParser.getXmlElementValue(entry, "title"),
				attrs.getAttributeValue("description"),
				author.isEmpty() ? null : XmlParser.getXmlElementValue(author.get(0), "name"),
				XmlParser.getXmlElementValue(entry, "updated"), attrs.getAttributeValue("type"));
	}

	// Reads one variable; null when the XML does not parse.
	public static Variable parseVariableXml(String xml) {
		Document doc = XmlParser.parseXMLString(xml);
		if (doc == null) {
			return null;
		}
		Element root = doc.getDocumentElement();
		// Qualification and dataType are attributes of the root. The other values come from its
		// child elements.
		return new Variable(XmlParser.getXmlElementValue(root, "id"), XmlParser.getXmlElementValue(root, "name"),
				root.getAttribute("qualification"), root.getAttribute("dataType"),
				XmlParser.getXmlElementValue(root, "definition"));
	}

	// Reads one merged dimension and the ids that it links; null when the XML does not parse.
	public static Link parseLinkXml(String xml) {
		Document doc = XmlParser.parseXMLString(xml);
		if (doc == null) {
			return null;
		}
		Element root = doc.getDocumentElement();
		List<String> linkedIds = new ArrayList<>();
		// linkedExpression elements are found at any depth. One without an id attribute adds the
		// empty string.
		for (Element linkedExpression : elements(root, "linkedExpression")) {
			linkedIds.add(linkedExpression.getAttribute("id"));
		}
		return new Link(XmlParser.getXmlElementValue(root, "id"), XmlParser.getXmlElementValue(root, "name"),
				root.getAttribute("qualification"), root.getAttribute("dataType"), linkedIds);
	}

	// Each <property key="..."> of the document, by key; also a data provider's properties.
	public static Map<String, String> parseDocumentProperties(Document doc) {
		// The order of the properties is not kept. When two properties share a key, the later one
		// wins.
		Map<String, String> properties = new HashMap<>();
		for (Element property : elements(doc.getDocumentElement(), "property")) {
			properties.put(property.getAttribute("key"), property.getTextContent());
		}
		return properties;
	}

	/**
	 * Returns all descendants with that tag in document order, not only children. The parent
	 * itself is never included.
	 */
	private static List<Element> elements(Element parent, String tag) {
		List<Element> retVal = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			retVal.add((Element) nodes.item(i));
		}
		return retVal;
	}
}
