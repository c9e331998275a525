// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

public class MIRConnectionFeature extends MIRFeature {
    private String externalId;

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
}
