// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRBaseType extends MIRType {
    private String physicalName;

    public String getPhysicalName() { return physicalName; }
    public void setPhysicalName(String physicalName) { this.physicalName = physicalName; }
}
