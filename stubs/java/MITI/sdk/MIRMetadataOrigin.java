// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

// Names the program that made a model.
public class MIRMetadataOrigin extends MIRElement {
    private String formatVersion;

    public String getFormatVersion() { return formatVersion; }
    public void setFormatVersion(String formatVersion) { this.formatVersion = formatVersion; }
}
