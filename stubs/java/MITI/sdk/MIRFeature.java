// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRFeature extends MIRElement {
    private MIRClassifier classifier;
    private MIRType type;
    private byte usage;
    private MIRFeatureMap destinationOfFeatureMap;

    public MIRClassifier getClassifier() { return classifier; }
    void setClassifier(MIRClassifier classifier) { this.classifier = classifier; }
    public MIRType getType() { return type; }
    public void addType(MIRType type) { this.type = type; }
    public byte getUsage() { return usage; }
    public void setUsage(byte usage) { this.usage = usage; }
    public MIRFeatureMap getDestinationOfFeatureMap() { return destinationOfFeatureMap; }
    public void setDestinationOfFeatureMap(MIRFeatureMap featureMap) { this.destinationOfFeatureMap = featureMap; }
}
