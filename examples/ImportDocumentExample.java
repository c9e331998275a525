/*
 * Runs one import from the command line and prints what comes back. main checks the argument
 * count, builds a RESTful import whose connection list is empty, logs on with either credentials
 * or a serialized session, imports the document named by the last argument, prints the model, then
 * prints the freehand SQL data providers; logout runs in the finally block. Printing descends from
 * printModel through printPackage, printClassifier and printReportItem, each child two spaces
 * deeper than its parent. Every line is built by describe, which adds a label only for values that
 * are set.
 */
import MITI.MIRException;
import MITI.bridges.bo.common.ConnectionList;
import MITI.bridges.bo.webintelligence.Import.MIRBoWebIntelligenceImport;
import MITI.bridges.bo.webintelligence.Import.Restful.WebIntelligenceRestfulImport;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRConnectionClassifier;
import MITI.sdk.MIRDerivedType;
import MITI.sdk.MIRDesignPackage;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRFeatureMap;
import MITI.sdk.MIRMetadataOrigin;
import MITI.sdk.MIRReport;
import MITI.sdk.MIRReportField;
import MITI.sdk.MIRReportItem;
import MITI.sdk.MIRReportText;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Does the host program's part for one run of the import: logs on to the BI platform, imports one
 * document, prints the model as an indented tree and the freehand SQL data providers, and logs off.
 *
 *     ImportDocumentExample <url> <user name> <password> <auth type> <document id>
 *     ImportDocumentExample <url> <serialized session> <document id>
 */
public class ImportDocumentExample {

	public static void main(String[] args) {
		// Any count other than five or three prints the usage and returns before the import object
		// exists, so no logout is attempted.
		if (args.length != 5 && args.length != 3) {
			System.err.println("usage: ImportDocumentExample <url> <user name> <password> <auth type> <document id>");
			System.err.println("   or: ImportDocumentExample <url> <serialized session> <document id>");
			return;
		}
		// The empty map means ConnectionList.getDataStoreType returns null for every connection
		// name.
		WebIntelligenceRestfulImport restfulImport = new WebIntelligenceRestfulImport(new MIRBoWebIntelligenceImport(),
				new ConnectionList(new HashMap<>()));
		try {
			if (args.length == 5) {
				restfulImport.login(args[0], args[1], args[2], args[3]);
			} else {
				restfulImport.login(args[0], args[1]);
			}
			// The document id is always the last argument: index 4 with credentials, index 2 with
			// a session.
			printModel(restfulImport.importDocument(args[args.length - 1], null));

			System.out.println("Freehand SQL data providers:");
			for (Map.Entry<MIRClassifier, MIRStoreConnection> entry : restfulImport.getSqlDataProviders().entrySet()) {
				System.out.println("  " + describe(entry.getKey()) + "\n    on " + describe(entry.getValue()));
			}
		} catch (MIRException e) {
			System.err.println("Import failed: " + e.getMessage());
		} finally {
			// Runs after a failed login or import too, including exceptions other than
			// MIRException, which are not caught here.
			restfulImport.logout();
		}
	}

	private static void printModel(MIRStoreModel model) {
		System.out.println(describe(model) + ", author: " + model.getAuthor() + ", modified: " + model.getModificationTime());
		for (MIRMetadataOrigin origin : model.getMetadataOrigins()) {
			System.out.println("  Origin '" + origin.getName() + "', format version: " + origin.getFormatVersion());
		}
		Iterator<MIRStoreConnection> connections = model.getStoreConnectionIterator();
		while (connections.hasNext()) {
			MIRStoreConnection connection = connections.next();
			System.out.println("  " + describe(connection) + ", connection: " + connection.getConnection()
					+ ", store type: " + connection.getStoreType() + ", system type: " + connection.getSystemType());
			for (MIRConnectionClassifier classifier : connection.getConnectionClassifiers()) {
				printClassifier(classifier, "    ");
			}
		}
		for (MIRDesignPackage designPackage : model.getDesignPackages()) {
			printPackage(designPackage, "  ");
		}
	}

	/**
	 * Elements that are neither classifiers nor reports are not printed; a report's data sets and
	 * pages go four spaces deeper than the package, and sub-packages print after all elements.
	 */
	private static void printPackage(MIRDesignPackage designPackage, String indent) {
		System.out.println(indent + describe(designPackage));
		for (MIRElement element : designPackage.getNamespaceElements()) {
			if (element instanceof MIRClassifier) {
				printClassifier((MIRClassifier) element, indent + "  ");
			} else if (element instanceof MIRReport) {
				System.out.println(indent + "  " + describe(element));
				for (MIRClassifier dataSet : ((MIRReport) element).getClassifiers()) {
					printClassifier(dataSet, indent + "    ");
				}
				for (MIRReportItem page : ((MIRReport) element).getReportItems()) {
					printReportItem(page, indent + "    ");
				}
			}
		}
		for (MIRDesignPackage child : designPackage.getDesignPackages()) {
			printPackage(child, indent + "  ");
		}
	}

	private static void printClassifier(MIRClassifier classifier, String indent) {
		System.out.println(indent + describe(classifier));
		Iterator<MIRFeature> features = classifier.getFeatureIterator();
		while (features.hasNext()) {
			System.out.println(indent + "  " + describe(features.next()));
		}
	}

	/**
	 * Depth first: each child item, and its own children, print before the next sibling.
	 */
	private static void printReportItem(MIRReportItem item, String indent) {
		System.out.println(indent + describe(item));
		for (MIRReportItem child : item.getChildReportItems()) {
			printReportItem(child, indent + "  ");
		}
	}

	// Kind and name, then each of the element's values that is set.
	private static String describe(MIRElement element) {
		// substring(3) drops the first three characters of the class name, so MIRReport prints as
		// Report.
		StringBuilder line = new StringBuilder(element.getClass().getSimpleName().substring(3) + " '" + element.getName() + "'");
		append(line, "native type", element.getNativeType());
		if (element instanceof MIRFeature || element instanceof MIRReportItem) {
			append(line, "position", String.valueOf(element.getPosition()));
		}
		append(line, "native id", element.getNativeId());
		append(line, "description", element.getDescription());
		if (element instanceof MIRFeature) {
			MIRFeature feature = (MIRFeature) element;
			// For a derived type, the native data type follows in parentheses after the data type.
			if (feature.getType() != null) {
				append(line, "type", feature.getType().getDataType() + (feature.getType() instanceof MIRDerivedType
						? " (" + ((MIRDerivedType) feature.getType()).getNativeDataType() + ")" : ""));
			}
			// A usage of 0 is passed as null, which append skips.
			append(line, "usage", feature.getUsage() == 0 ? null : String.valueOf(feature.getUsage()));
			MIRFeatureMap featureMap = feature.getDestinationOfFeatureMap();
			if (featureMap != null) {
				append(line, "operation", featureMap.getOperation());
				append(line, "map description", featureMap.getDescription());
				append(line, "sources", featureNames(featureMap.getSourceFeatures()));
			}
		}
		if (element instanceof MIRClassifier && ((MIRClassifier) element).getDestinationOfClassifierMap() != null) {
			append(line, "operation", ((MIRClassifier) element).getDestinationOfClassifierMap().getOperation());
		}
		if (element instanceof MIRReportField) {
			append(line, "formula", featureNames(((MIRReportField) element).getFeatures()));
		}
		if (element instanceof MIRReportText) {
			append(line, "value", ((MIRReportText) element).getValue());
		}
		// Property values are appended only when some are set, such as the SQL or Allow Duplicate
		// Rows values that the import helpers put on data sets.
		if (!element.getPropertyValues().isEmpty()) {
			append(line, "properties", element.getPropertyValues().toString());
		}
		return line.toString();
	}

	// Features by classifier and name: "[Sales].[Country], [Year]".
	private static String featureNames(Iterable<MIRFeature> features) {
		// The separator goes only before the second and later names; no features gives an empty
		// string, which append then leaves out.
		StringBuilder names = new StringBuilder();
		for (MIRFeature feature : features) {
			names.append(names.length() > 0 ? ", " : "").append("[").append(feature.getClassifier().getName())
					.append("].[").append(feature.getName()).append("]");
		}
		return names.toString();
	}

	private static void append(StringBuilder line, String label, String value) {
		// Null and empty values add nothing, so no label is ever printed without its value.
		if (value != null && !value.isEmpty()) {
			line.append(", ").append(label).append(": ").append(value);
		}
	}
}
