// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;

public class MIRStoreConnection extends MIRElement {
    private String connection;
    private byte storeType;
    private String systemType;
    private final List<MIRConnectionClassifier> connectionClassifiers = new ArrayList<>();

    public String getConnection() { return connection; }
    public void setConnection(String connection) { this.connection = connection; }
    public byte getStoreType() { return storeType; }
    public void setStoreType(byte storeType) { this.storeType = storeType; }
    public String getSystemType() { return systemType; }
    public void setSystemType(String systemType) { this.systemType = systemType; }
    public List<MIRConnectionClassifier> getConnectionClassifiers() { return connectionClassifiers; }
    public void addConnectionClassifier(MIRConnectionClassifier classifier) { connectionClassifiers.add(classifier); }

    // The connection classifier with that name, or null.
    public MIRConnectionClassifier getConnectionClassifier(String name) {
        return named(connectionClassifiers, name);
    }
}
