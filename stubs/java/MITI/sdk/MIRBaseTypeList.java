// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

// The data types of the host's model, each with its logical name.
public class MIRBaseTypeList {
    private static final String[][] TYPES = {
        {"STRING", "string"}, {"NUMBER", "number"}, {"DATE", "date"}, {"TIMESTAMP", "timestamp"}, {"UNDEFINED", "undefined"}
    };

    // The data type of a logical name, or null.
    public static String getDataTypeName(String logicalName) {
        for (String[] type : TYPES) {
            if (type[1].equals(logicalName)) {
                return type[0];
            }
        }
        return null;
    }

    // The logical name of a data type, or null.
    public static String getLogicalName(String dataType) {
        for (String[] type : TYPES) {
            if (type[0].equals(dataType)) {
                return type[1];
            }
        }
        return null;
    }

    public static boolean isMIRNumeric(String dataType) {
        return "NUMBER".equals(dataType);
    }
}
