package MITI.bridges.bo.common;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {

    /**
     * Returns null for null, empty or malformed text. Names are read as written, without
     * namespaces, so elements of a default namespace are found by their plain tag name.
     */
    public static Document parseXMLString(String xml) {
        if (isEmpty(xml)) {
            return null;
        }
        try {
            // A default factory is not namespace aware, so tag names keep any prefix as written.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parse errors become null, so callers cannot tell malformed text from empty text.
            return null;
        }
    }

    public static boolean isEmpty(NodeList nodes) {
        return (nodes == null) || (nodes.getLength() == 0);
    }

    public static boolean isEmpty(String text) {
        return (text == null) || text.isEmpty();
    }

    // Text of the element's first child element with that tag, or null when there is none.
    public static String getXmlElementValue(Element element, String tag) {
        // Only direct children are searched, unlike getElementsByTagName. An empty matching
        // element gives the empty string, not null.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ((child instanceof Element) && tag.equals(((Element) child).getTagName())) {
                return child.getTextContent();
            }
        }
        return null;
    }
}
