// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRType extends MIRElement {
    private String dataType;

    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
}
