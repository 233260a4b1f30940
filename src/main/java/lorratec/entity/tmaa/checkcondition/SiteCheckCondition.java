/*
 * Holds a vector of DicomFieldTranslator values together with an Archivable. The constructor
 * stores both references as given, and the getters return those same references.
 */
package lorratec.entity.tmaa.checkcondition;

import java.util.Vector;

import lorratec.om.image.DicomFieldTranslator;
import lorratec.util.Archivable;

public class SiteCheckCondition {

	private Vector<DicomFieldTranslator> value;
	private Archivable archivable;

	public SiteCheckCondition(Vector<DicomFieldTranslator> value, Archivable archivable) {
		super();
		this.value = value;
		this.archivable = archivable;
	}
	
	/**
	 * @return the value
	 */
	public Vector<DicomFieldTranslator> getValue() {
		return value;
	}
	
	/**
	 * @return the archivable
	 */
	public Archivable getArchivable() {
		return archivable;
	}

}
