/*
 * Reads the verifying observers of a report from an optional sequence whose tag the caller passes
 * to read. Each sequence item becomes one VerifyingObserver holding a datetime, name, organisation
 * and identification code. Items are appended in dataset order, and no field is required.
 * Observers pile up across calls because the vector is never cleared.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.properties.IFunctionProperties;

public class DSRVerifyingObservers implements IFunctionProperties {
	public static class VerifyingObserver implements IFunctionProperties { // group for set tags

		private String dateTime;
		private String observerName;
		private DSRCodedEntryValue observerCode = new DSRCodedEntryValue();
		private String organisation;

		VerifyingObserver() {
		}

		/**
		 * Reads each field on its own and never fails, so an item missing some tags still yields
		 * an observer.
		 */
		void read(dicomHeader header) {
			// (0040,A030) Verification DateTime
			dateTime = header.getTLVString(4235312);
			// Falls back to the observation datetime when the verification datetime is null or
			// empty.
			if (dateTime == null || dateTime.isEmpty()) {
				// (0040,A032) Observation DateTime
				dateTime = header.getTLVString(4235314);
			}
			// (0040,A075) Verifying Observer Name
			observerName = header.getTLVString(4235381);

			// (0040,A027) Verifying Organization
			organisation = header.getTLVString(4235303);
			// (0040,A088) Verifying Observer Identification Code Sequence
			observerCode.readSequence(header, 4235400);
		}

		@Override
    public String getCategory() {
			return "VerifyingObserver";
		}

		public String getDateTime() {
			return dateTime;
		}

		public String getFormatedDateTime() {
			// Only a non-null datetime is formatted; an empty one is still passed to
			// Types.formatDicomDateAndTime.
			if (dateTime != null) {
				return Types.formatDicomDateAndTime(dateTime);
			}
			return null;
		}

		public DSRCodedEntryValue getCode() {
			return observerCode;
		}

		public String getName() {
			return observerName;
		}

		public String getOrganisation() {
			return organisation;
		}
	}

	Vector observers = new Vector();

	public DSRVerifyingObservers() {
	}

	public void read(dicomHeader header, int verifyingObserverSeq) {
		dicomTLV tlv = header.findATLV(verifyingObserverSeq); // optional
		// A missing sequence leaves the observer list unchanged.
		if (tlv == null) {
      return;
    }
		Vector items = tlv.getItems();
		for (int i = 0; i < items.size(); i++) {
			dicomHeader itemHeader = (dicomHeader) items.elementAt(i);
			VerifyingObserver observer = new VerifyingObserver();
			observer.read(itemHeader);
			observers.addElement(observer);
		}

	}

	@Override
  public String getCategory() {
		return "VerifyingObservers";
	}

	public Vector getObservers() {
		return this.observers;
	}

}
