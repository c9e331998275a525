// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MIRReport extends MIRElement {
    private final List<MIRClassifier> classifiers = new ArrayList<>();
    private final List<MIRReportItem> reportItems = new ArrayList<>();

    public List<MIRClassifier> getClassifiers() { return classifiers; }
    public Iterator<MIRClassifier> getClassifierIterator() { return classifiers.iterator(); }
    public List<MIRReportItem> getReportItems() { return reportItems; }
    public int getReportItemCount() { return reportItems.size(); }
    public void addReportItem(MIRReportItem item) { reportItems.add(item); }
}
