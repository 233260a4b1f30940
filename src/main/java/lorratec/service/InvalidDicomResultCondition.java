package lorratec.service;

import java.util.List;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.util.Condition;

/**
 * Selects the documents that cannot be answered to a DICOM query: a document without elements,
 * or with an element that is not a DICOM element (ElMM) or that lacks its study or series
 * instance UID.
 */
public class InvalidDicomResultCondition implements Condition<DocMM> {

	@Override
	public boolean test(DocMM doc) {
		// Returning true rejects the document. A null document is rejected too.
		if (doc == null) {
			return true;
		}
		List<basicElHeader> elements = doc.getElementsVector();
		if (elements == null || elements.isEmpty()) {
			return true;
		}
		// A single bad element is enough to reject the whole document.
		for (basicElHeader element : elements) {
			if (!(element instanceof ElMM)) {
				return true;
			}
			ElMM el = (ElMM) element;
			if (el.getStudyInstanceUID() == null || el.getSeriesInstanceUID() == null) {
				return true;
			}
		}
		return false;
	}
}
