/*
 * Declares the import's log messages as shared constants, each pairing a severity (INFO, WARNING,
 * ERROR or STATUS) with a text whose numbered slots take the caller's arguments. STATUS messages
 * report progress through a document, its data providers and its reports, and the two errors
 * concern all the data providers of a document.
 */
package MITI.messages.MIRBoWebIntelligenceCommon;

import MITI.util.log.MIRMessage;

/**
 * Messages of the Web Intelligence document import.
 */
public class MBI_BOWEB {
    public static final MIRMessage DETECTED_SERVER_VERSION = new MIRMessage("INFO", "Detected server version: {0}");
    public static final MIRMessage NO_DATASOURCE_DETAILS = new MIRMessage("WARNING", "No details of data source ''{0}'' of data provider ''{1}''");
    public static final MIRMessage CANNOT_PARSE_DATA_PROVIDERS = new MIRMessage("ERROR", "Cannot parse the data providers of document ''{0}'': {1}");
    public static final MIRMessage DATAPROVIDER_PARSE_FAILED = new MIRMessage("WARNING", "Cannot parse data provider ''{0}'' of document ''{1}''; it is skipped");
    public static final MIRMessage CANNOT_RETRIEVE_DATA_PROVIDERS = new MIRMessage("ERROR", "Cannot retrieve the data providers of document ''{0}''");
    public static final MIRMessage CANNOT_RETRIEVE_REPORT_LAYOUT_SPECIFICATION = new MIRMessage("WARNING", "Cannot retrieve the layout specification of report ''{0}''");
    public static final MIRMessage STS_OPEN_DOC_SUCCESS = new MIRMessage("STATUS", "Opened document ''{0}''");
    public static final MIRMessage STS_IMPORTING_DATAPROVIDER = new MIRMessage("STATUS", "Importing data provider ''{0}''");
    /**
     * The slots are out of order: {1} is the data provider, {0} the object that has no column at
     * its position, and {2} the query, so callers pass the object first.
     */
    public static final MIRMessage DATA_PROVIDER_COLUMN_NOT_FOUND_FOR_QUERY = new MIRMessage("WARNING", "No column of data provider ''{1}'' at the position of ''{0}'' in query ''{2}''");
    public static final MIRMessage STS_IMPORTING_REPORT = new MIRMessage("STATUS", "Importing report ''{0}''");
}
