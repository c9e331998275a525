// Stand-in for the host program's data type converter, with a small table of native types.
package MITI.bridges.datatypelib;

import MITI.sdk.MIRDerivedType;

import java.util.Map;

public class MIRDataTypeConverter {
    private static final Map<String, String> DATA_TYPES = Map.of(
            "string", "STRING", "numeric", "NUMBER", "date", "DATE", "datetime", "TIMESTAMP");

    private final MIRDataStoreVersion version;
    private final String name;

    public MIRDataTypeConverter(MIRDataStoreVersion version, String name) {
        this.version = version;
        this.name = name;
    }

    /**
     * A new derived type named after the native type, which it also keeps as its native logical
     * data type; a native type that the table does not hold is UNDEFINED. Case is ignored.
     */
    public MIRDerivedType getImportType(String nativeType, int scale, int size, String qualification) {
        MIRDerivedType type = new MIRDerivedType();
        type.setName(nativeType);
        type.setNativeLogicalDataType(nativeType);
        String dataType = (nativeType == null) ? null : DATA_TYPES.get(nativeType.toLowerCase());
        type.setDataType(dataType == null ? "UNDEFINED" : dataType);
        return type;
    }
}
