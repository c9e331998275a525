// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRDerivedType extends MIRType {
    private String nativeDataType;
    private String nativeLogicalDataType;
    private MIRType derivedFromConcreteType;

    public String getNativeDataType() { return nativeDataType; }
    public void setNativeDataType(String nativeDataType) { this.nativeDataType = nativeDataType; }
    public String getNativeLogicalDataType() { return nativeLogicalDataType; }
    public void setNativeLogicalDataType(String nativeLogicalDataType) { this.nativeLogicalDataType = nativeLogicalDataType; }
    public MIRType getDerivedFromConcreteType() { return derivedFromConcreteType; }
    public void addDerivedFromConcreteType(MIRType type) { this.derivedFromConcreteType = type; }
}
