package MITI.bridges.bo.webintelligence.Import;

import MITI.bridges.javabridge.JavaBridge;
import MITI.sdk.MIRClassifier;
import MITI.sdk.MIRDataSet;
import MITI.sdk.MIRElement;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRMetadataOrigin;
import MITI.sdk.MIRStoreModel;

import java.util.Iterator;

/**
 * The bridge that owns the Web Intelligence document import, and the model helpers that the
 * import shares with it.
 */
public class MIRBoWebIntelligenceImport extends JavaBridge {

	public MIRMetadataOrigin generateMetadataOrigin() {
		// The origin is generated from this bridge's class.
		return JavaBridge.generateMetadataOrigin(getClass());
	}

	// Sets a named property value on the element; a null value sets nothing.
	public static void setModelProperty(MIRStoreModel model, MIRElement element, String name, String value) {
		if (value != null) {
			// A later value under the same name replaces the earlier one.
			element.getPropertyValues().put(name, value);
		}
	}

	// The feature of the classifier at that position, or null.
	public static MIRFeature getFeatureByPosition(MIRClassifier classifier, short position) {
		// A linear scan that returns the first feature whose position matches.
		Iterator<MIRFeature> iter = classifier.getFeatureIterator();
		while (iter.hasNext()) {
			MIRFeature feature = iter.next();
			if (feature.getPosition() == position) {
				return feature;
			}
		}
		return null;
	}

	public static void setDataProviderAllowDuplicateRows(MIRStoreModel model, MIRDataSet dataSet, boolean allow) {
		// Stored as the text "true" or "false".
		setModelProperty(model, dataSet, "Allow Duplicate Rows", String.valueOf(allow));
	}

	public static void setDataProviderSQL(MIRStoreModel model, MIRDataSet dataSet, String sql) {
		// A null SQL text sets no property.
		setModelProperty(model, dataSet, "SQL", sql);
	}
}
