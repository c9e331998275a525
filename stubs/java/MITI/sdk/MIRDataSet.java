// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRDataSet extends MIRClassifier {
    private byte designLevel;

    public byte getDesignLevel() { return designLevel; }
    public void setDesignLevel(byte designLevel) { this.designLevel = designLevel; }
}
