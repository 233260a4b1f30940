/*
 * Singleton factory that chooses which compare-with-history object to build for a list of
 * documents. Outside the mammo capability it builds the generic CompareWithHistory without looking
 * at the list. Inside it, it scans each document's first element and builds
 * MammoCompareWithHistory when at least one classified element is in a mammo context, otherwise
 * the generic one.
 */
package lorratec.om.image.mammo.factory;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.generic.Capabilities;
import lorratec.om.image.CompareWithHistory;
import lorratec.om.image.mammo.MammoCompareWithHistory;
import lorratec.util.DicomUtilities;

/**
 *
 *  Factory creating CompareWithHistory
 */
public final class CompareWithHistoryFactory {

	private static final CompareWithHistoryFactory INSTANCE = new CompareWithHistoryFactory();

	private CompareWithHistoryFactory() {
		// constructor is private
	}

	public static CompareWithHistoryFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns an instance of CompareWithHistory conform to the given parameters: in a mammo context with mammo studies = MammoCompareWithHistory,
	 * otherwise = CompareWithHistory
	 *
	 * @param frame
	 * @param docMms
	 * @param silent
	 *
	 * @return CompareWithHistory
	 */
	public CompareWithHistory getCompareWithHistory(final Frame frame, final List<DocMM> docMms, final boolean silent) {
		if (frame == null || docMms == null) {
			throw new IllegalArgumentException("Parameters cannot be null");
		}
		if (!Capabilities.isMammo()) {
			return new CompareWithHistory(frame, docMms, silent);
		}
		basicElHeader currentElement = null;
		final List<DocMM> docMmsWithoutTomo = new ArrayList<>();
		boolean currentStudyIsMammo = false;
		for (final DocMM docMm : docMms) {
			// Null documents, and those with no first element or no mammo classification, are
			// skipped, so they can never make the list count as mammo.
			if (docMm == null || docMm.getFirstElement() == null || docMm.getFirstElement().getMammoClassification() == null) {
				continue;
			}
			currentElement = docMm.getFirstElement();
			// The |= keeps the flag true once any document matches, so the order of the list does
			// not matter.
			currentStudyIsMammo |= DicomUtilities.isMammoContext(currentElement);
			if (DicomUtilities.isMammoContext(currentElement) && !DicomUtilities.isTomoContext(currentElement)) {
				docMmsWithoutTomo.add(docMm);
			}
		}
		if (currentStudyIsMammo) {
			if (!docMms.isEmpty()) {
				return new MammoCompareWithHistory(frame, docMms, silent);
			}
			return null;
		}
		return new CompareWithHistory(frame, docMms, silent);
	}

}
