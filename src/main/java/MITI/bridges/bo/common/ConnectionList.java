package MITI.bridges.bo.common;

import java.util.Map;

/**
 * The data store types known for connections, as the caller of the import knows them.
 */
public class ConnectionList {
    private final Map<String, String> dataStoreTypes;

    /**
     * Keeps the caller's map itself, so later changes to that map show through in lookups.
     */
    public ConnectionList(Map<String, String> dataStoreTypes) {
        this.dataStoreTypes = dataStoreTypes;
    }

    // The data store type known for that connection, or null.
    public String getDataStoreType(String connection) {
        return dataStoreTypes.get(connection);
    }
}
