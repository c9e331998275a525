// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRReportText extends MIRReportItem {
    private String value;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
