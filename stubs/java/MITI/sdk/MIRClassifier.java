// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MIRClassifier extends MIRElement {
    private final List<MIRFeature> features = new ArrayList<>();
    private MIRClassifierMap destinationOfClassifierMap;

    // The element type of the host's model; of the classifiers, only report data sets tell theirs.
    public short getElementType() { return 0; }

    public void addFeatureUniqueName(MIRFeature feature) {
        feature.setName(uniqueName(features, feature.getName()));
        feature.setClassifier(this);
        features.add(feature);
    }

    public Iterator<MIRFeature> getFeatureIterator() { return features.iterator(); }
    public int getFeatureCount() { return features.size(); }
    public MIRClassifierMap getDestinationOfClassifierMap() { return destinationOfClassifierMap; }
    public void setDestinationOfClassifierMap(MIRClassifierMap classifierMap) { this.destinationOfClassifierMap = classifierMap; }
}
