// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;

public class MIRDesignPackage extends MIRElement {
    private byte designLevel;
    private final List<MIRDesignPackage> designPackages = new ArrayList<>();
    private final List<MIRElement> namespaceElements = new ArrayList<>();

    public byte getDesignLevel() { return designLevel; }
    public void setDesignLevel(byte designLevel) { this.designLevel = designLevel; }
    public List<MIRDesignPackage> getDesignPackages() { return designPackages; }
    public List<MIRElement> getNamespaceElements() { return namespaceElements; }

    // Makes this package a child of the given one.
    public void addNamespace(MIRDesignPackage parent) { parent.designPackages.add(this); }
    public void addNamespaceElement(MIRElement element) { namespaceElements.add(element); }
}
