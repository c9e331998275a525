package MITI.messages.MIRBoCommon;

import MITI.util.log.MIRMessage;

/**
 * Messages of the BI platform bridges' common code.
 */
public class MBI_BOCOM {
    // (url, detail) or (url, response code, detail)
    public static final MIRMessage ERR_CONNECTING_TO_URL = new MIRMessage("ERROR", "Error connecting to URL ''{0}'': {1}");
}
