package MITI.bridges.bo.atom;

import MITI.bridges.bo.common.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AtomParser {

    /**
     * Reads an Atom feed: its entries and its own links (not those inside entries). Returns null
     * when the text does not parse as a feed.
     */
    public static AtomFeed parseFeed(String xml) {
        Document doc = XmlParser.parseXMLString(xml);
        // Names are read without namespaces, so the root must be written exactly as feed. A
        // prefixed root such as atom:feed is not accepted.
        if ((doc == null) || !"feed".equals(doc.getDocumentElement().getTagName())) {
            return null;
        }
        AtomFeed feed = new AtomFeed();
        // Only direct children are read, so links inside entries never reach the feed's links.
        for (Node child = doc.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            Element element = (Element) child;
            if ("entry".equals(element.getTagName())) {
                feed.getEntries().add(new AtomEntry(element));
            } else if ("link".equals(element.getTagName())) {
                feed.getLinks().add(new AtomLink(element.getAttribute("rel"), element.getAttribute("href")));
            }
        }
        return feed;
    }

    // Reads an <attrs> document; null when it does not parse as one.
    public static BoAttributes parseAttributes(String xml) {
        Document doc = XmlParser.parseXMLString(xml);
        // Like parseFeed, this needs an unprefixed root named attrs.
        if ((doc == null) || !"attrs".equals(doc.getDocumentElement().getTagName())) {
            return null;
        }
        return new BoAttributes(doc.getDocumentElement());
    }
}
