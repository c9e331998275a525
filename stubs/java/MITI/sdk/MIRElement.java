// Stand-in for the host program's metadata model (SDK): the base of every model element.
package MITI.sdk;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MIRElement {
    private String name;
    private String description;
    private String nativeType;
    private String nativeId;
    private short position;
    private boolean userDefined = true;
    private final Map<String, String> propertyValues = new LinkedHashMap<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getNativeType() { return nativeType; }
    public void setNativeType(String nativeType) { this.nativeType = nativeType; }
    public String getNativeId() { return nativeId; }
    public void setNativeId(String nativeId) { this.nativeId = nativeId; }
    public short getPosition() { return position; }
    public void setPosition(short position) { this.position = position; }
    public boolean isUserDefined() { return userDefined; }
    public void setUserDefined(boolean userDefined) { this.userDefined = userDefined; }
    public Map<String, String> getPropertyValues() { return propertyValues; }

    // The name, or the name with the first free "_N" suffix when a sibling already has it.
    static String uniqueName(Collection<? extends MIRElement> siblings, String name) {
        String candidate = name;
        for (int n = 1; named(siblings, candidate) != null; n++) {
            candidate = name + "_" + n;
        }
        return candidate;
    }

    // The first of the elements with that name, or null.
    static <T extends MIRElement> T named(Collection<T> elements, String name) {
        for (T element : elements) {
            if (element.getName() != null && element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }
}
