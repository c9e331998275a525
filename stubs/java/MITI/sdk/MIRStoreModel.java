// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MIRStoreModel extends MIRElement {
    private String author;
    private MIRDate modificationTime;
    private byte storeType;
    private final List<MIRMetadataOrigin> metadataOrigins = new ArrayList<>();
    private final List<MIRStoreConnection> storeConnections = new ArrayList<>();
    private final List<MIRType> types = new ArrayList<>();
    private final List<MIRDesignPackage> designPackages = new ArrayList<>();

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public MIRDate getModificationTime() { return modificationTime; }
    public void setModificationTime(MIRDate modificationTime) { this.modificationTime = modificationTime; }
    public byte getStoreType() { return storeType; }
    public void setStoreType(byte storeType) { this.storeType = storeType; }
    public List<MIRMetadataOrigin> getMetadataOrigins() { return metadataOrigins; }
    public void addMetadataOrigin(MIRMetadataOrigin origin) { metadataOrigins.add(origin); }
    public Iterator<MIRStoreConnection> getStoreConnectionIterator() { return storeConnections.iterator(); }

    public void addStoreConnectionUniqueName(MIRStoreConnection connection) {
        connection.setName(uniqueName(storeConnections, connection.getName()));
        storeConnections.add(connection);
    }

    public void addType(MIRType type) { types.add(type); }

    // The type with that name, or null.
    public MIRType getType(String name) {
        return named(types, name);
    }

    public List<MIRDesignPackage> getDesignPackages() { return designPackages; }
    public void addDesignPackage(MIRDesignPackage designPackage) { designPackages.add(designPackage); }
}
