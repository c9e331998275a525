package MITI.bridges.bo.atom;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The attrs of an <attrs> element: each <attr name="..."> with its text.
 */
public class BoAttributes {
    /**
     * Keeps document order. When two attrs share a name, the later one replaces the earlier one.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public BoAttributes(Element attrs) {
        for (Node child = attrs.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct child attr elements count. Their text includes the text of any nested
            // elements.
            if ((child instanceof Element) && "attr".equals(((Element) child).getTagName())) {
                values.put(((Element) child).getAttribute("name"), child.getTextContent());
            }
        }
    }

    // The text of the attr with that name, or null.
    public String getAttributeValue(String name) {
        return values.get(name);
    }
}
