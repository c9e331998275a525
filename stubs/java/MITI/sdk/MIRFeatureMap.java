// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;

// Lineage of one destination feature: its source features and the operation that derives it.
public class MIRFeatureMap {
    private final MIRFeature destinationFeature;
    private final List<MIRFeature> sourceFeatures = new ArrayList<>();
    private String operation;
    private String description;

    public MIRFeatureMap(MIRFeature destinationFeature) {
        this.destinationFeature = destinationFeature;
    }

    public MIRFeature getDestinationFeature() { return destinationFeature; }
    public List<MIRFeature> getSourceFeatures() { return sourceFeatures; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
