// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;

// A report item that shows the values of features.
public class MIRReportField extends MIRReportItem {
    private final List<MIRFeature> features = new ArrayList<>();

    public List<MIRFeature> getFeatures() { return features; }
    public void addFeature(MIRFeature feature) { features.add(feature); }
}
