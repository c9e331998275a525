// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRReportChart extends MIRReportBlock {
}
