// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

// A filter condition: a feature of its data set.
public class MIRCondition extends MIRFeature {
}
