// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRReportDataSet extends MIRClassifier {
    @Override
    public short getElementType() { return 122; }

    // Makes this data set one of the report's classifiers.
    public void addReport(MIRReport report) { report.getClassifiers().add(this); }
}
