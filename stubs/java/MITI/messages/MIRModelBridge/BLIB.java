// Stand-in for the host program's catalog of the bridge library's messages.
package MITI.messages.MIRModelBridge;

import MITI.util.log.MIRMessage;

public class BLIB {
    public static final MIRMessage DBG_DEBUG = new MIRMessage("DEBUG", "{0}");
}
