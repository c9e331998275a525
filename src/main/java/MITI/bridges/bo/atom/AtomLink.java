/*
 * Holds one link of a feed, its rel and href, as read from the link element's attributes.
 */
package MITI.bridges.bo.atom;

public class AtomLink {
    private final String rel;
    private final String href;

    public AtomLink(String rel, String href) {
        this.rel = rel;
        this.href = href;
    }

    public String getRel() {
        return rel;
    }

    public String getHref() {
        return href;
    }
}
