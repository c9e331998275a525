// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

// Lineage of one destination classifier: the operation that derives it.
public class MIRClassifierMap {
    private String operation;

    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
}
