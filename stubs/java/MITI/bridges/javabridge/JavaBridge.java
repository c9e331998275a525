// Stand-in for the host program's base class of the bridges that it loads.
package MITI.bridges.javabridge;

import MITI.sdk.MIRMetadataOrigin;

public class JavaBridge {
    // A metadata origin that names the bridge class.
    public static MIRMetadataOrigin generateMetadataOrigin(Class<?> bridgeClass) {
        MIRMetadataOrigin origin = new MIRMetadataOrigin();
        origin.setName(bridgeClass.getName());
        return origin;
    }
}
