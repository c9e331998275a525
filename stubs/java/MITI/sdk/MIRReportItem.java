// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;

public class MIRReportItem extends MIRElement {
    private final List<MIRReportItem> childReportItems = new ArrayList<>();

    public List<MIRReportItem> getChildReportItems() { return childReportItems; }
    public int getChildReportItemCount() { return childReportItems.size(); }
    public void addChildReportItem(MIRReportItem item) { childReportItems.add(item); }
}
