// Stand-in for the host program's bridge library: the lineage maps of model elements.
package MITI.bridges.bridgelib;

import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;

public class MIRBridgeLib {
    // The feature map whose destination is the feature; made when absent and create is set, else null.
    public static MIRFeatureMap getDestinationOfFeatureMap(MIRFeature feature, boolean create) {
        if (feature.getDestinationOfFeatureMap() == null && create) {
            feature.setDestinationOfFeatureMap(new MIRFeatureMap(feature));
        }
        return feature.getDestinationOfFeatureMap();
    }

    // Adds the feature to the map's sources once.
    public static void addSourceFeature(MIRFeatureMap featureMap, MIRFeature feature) {
        if (!featureMap.getSourceFeatures().contains(feature)) {
            featureMap.getSourceFeatures().add(feature);
        }
    }

    // The classifier map whose destination is the classifier; made when absent and create is set, else null.
    public static MIRClassifierMap getDestinationOfClassifierMap(MIRClassifier classifier, boolean create) {
        if (classifier.getDestinationOfClassifierMap() == null && create) {
            classifier.setDestinationOfClassifierMap(new MIRClassifierMap());
        }
        return classifier.getDestinationOfClassifierMap();
    }
}
