package MITI.bridges.bo.atom;

import MITI.bridges.bo.common.XmlParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An Atom entry of the service; its attrs are those of its content/attrs element.
 */
public class AtomEntry {
    private final BoAttributes attributes;

    public AtomEntry(Element entry) {
        // getElementsByTagName searches all descendants, so the first attrs element anywhere in
        // the entry is used. With none, every lookup returns null.
        NodeList attrs = entry.getElementsByTagName("attrs");
        this.attributes = XmlParser.isEmpty(attrs) ? null : new BoAttributes((Element) attrs.item(0));
    }

    // The text of <attr name="..."> in the entry's content/attrs, or null.
    public String getAttributeValue(String name) {
        return (attributes == null) ? null : attributes.getAttributeValue(name);
    }
}
