package MITI.bridges.bo.atom;

import java.util.ArrayList;
import java.util.List;

public class AtomFeed {
    private final List<AtomEntry> entries = new ArrayList<AtomEntry>();
    private final List<AtomLink> links = new ArrayList<AtomLink>();

    /**
     * The parser fills these lists through the getters. They are returned as they are, not copied.
     */
    public List<AtomEntry> getEntries() {
        return entries;
    }

    public List<AtomLink> getLinks() {
        return links;
    }

    // The first entry, or null when the feed has none.
    public AtomEntry getFirstEntry() {
        return entries.isEmpty() ? null : entries.get(0);
    }

    // The first link with that rel, or null.
    public AtomLink getLinkByRel(String rel) {
        for (AtomLink link : links) {
            if (rel.equals(link.getRel())) {
                return link;
            }
        }
        return null;
    }
}
