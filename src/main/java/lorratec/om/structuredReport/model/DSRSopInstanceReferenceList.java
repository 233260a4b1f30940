/*
 * Builds a three-level study, series and instance hierarchy from a nested reference sequence in a
 * dicom header. read walks the items of the sequence whose tag is given to the constructor and
 * creates one StudyStruct per item. Each study then reads its series sequence, and each series
 * reads its SOP sequence, appending entries in dataset order. A missing sequence or item list at
 * any level counts as empty, not as an error. Results pile up across calls because no list is
 * cleared before reading.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.properties.IFunctionProperties;

public class DSRSopInstanceReferenceList implements IFunctionProperties {
	/**
	 * One item per instance: sopClassUID,sopInstanceUID.
	 */
	public static class InstanceStruct implements IFunctionProperties{
		private String sopClassUid;
		private String instanceUid;

		/**
		 * Both UIDs are stored exactly as passed, with no check.
		 */
		protected InstanceStruct(String sopClassUid, String instanceuid) {
			this.sopClassUid = sopClassUid;
			this.instanceUid = instanceuid;
		}
		@Override
    public String getCategory() {
	    return "ReferencedInstance";
    }

		public String getInstanceUid() {
			return instanceUid;
		}

		public String getSopClassUid() {
			return sopClassUid;
		}
		/**
		 * display name of the SOP class
		 */
		public String getSopClassUidName(){
			return Types.documentTypes.getNickname(Types.documentTypes.getType(sopClassUid));
		}
	}

	public static class SeriesStruct implements IFunctionProperties{
		private Vector instanceList = new Vector();
		private String seriesUID;

		protected SeriesStruct(String seriesInstanceUid) {
			this.seriesUID = seriesInstanceUid;
		}

		/**
		 * Always returns true: a missing SOP sequence or item list leaves instanceList empty, and
		 * every item becomes an entry whatever its UID tags hold.
		 */
		private boolean read(dicomHeader header) {
			// (0008,1199) Referenced SOP Sequence
			dicomTLV sequence = header.getTLVRecursive(528793);
			if (sequence == null) {
				return true;
			}
			Vector items = sequence.getItems();
			if (items == null) {
				return true;
			}
			for (int i = 0; i < items.size(); i++) {
				dicomHeader itemHeader = (dicomHeader) items.elementAt(i);
				// (0008,1150) Referenced SOP Class UID
				String sopClassUid = itemHeader
						.getTLVString(528720);
				// (0008,1155) Referenced SOP Instance UID
				String sopInstanceUid = itemHeader
						.getTLVString(528725);
				InstanceStruct instance = new InstanceStruct(sopClassUid,
						sopInstanceUid);
				instanceList.addElement(instance);
			}
			return true;
		}
		@Override
    public String getCategory() {
			return "ReferencedSeries";
		}

		public Vector getInstanceList() {
			return instanceList;
		}

		public String getSeriesUID() {
			return seriesUID;
		}
	}

	public static class StudyStruct implements IFunctionProperties{
		private Vector seriesList = new Vector();
		private String studyUID;

		protected StudyStruct(String studyInstanceUid) {
			this.studyUID = studyInstanceUid;
		}

		/**
		 * Each series is appended before it is read, so a series whose read returned false would
		 * stay in seriesList; SeriesStruct.read never returns false, so every item is kept.
		 */
		private boolean read(dicomHeader header) {
			// (0008,1115) Referenced Series Sequence
			dicomTLV sequence = header.getTLVRecursive(528661);
			if (sequence == null) {
				return true;
			}
			Vector items = sequence.getItems();
			if (items == null) {
				return true;
			}
			for (int i = 0; i < items.size(); i++) {
				dicomHeader itemHeader = (dicomHeader) items.elementAt(i);
				// (0020,000E) Series Instance UID
				String seriesInstanceUid = itemHeader
						.getTLVString(2097166);
				SeriesStruct seriesStruct = new SeriesStruct(seriesInstanceUid);
				seriesList.addElement(seriesStruct);
				if (!seriesStruct.read(itemHeader)) {
					return false;
				}
			}
			return true;
		}
		@Override
    public String getCategory() {
			return "ReferencedStudy";
		}

		public Vector getSeriesList() {
			return seriesList;
		}

		public String getStudyUID() {
			return studyUID;
		}
	}

	/**
	 * Vector of StudyStruct
	 */
	private Vector studyList = new Vector();
	/**
	 * Tag of the outermost sequence that read searches; the class itself fixes only the tags of
	 * the inner series and SOP sequences.
	 */
	private int sequenceTag;

	public DSRSopInstanceReferenceList(int sequenceTag) {
		this.sequenceTag = sequenceTag;
	}

	/**
	 * Returns true when the outer sequence or its items are missing, leaving studyList as it was;
	 * false would need a failing StudyStruct read, and that fails only when a SeriesStruct read
	 * does, which always returns true.
	 */
	public boolean read(dicomHeader header) {
		dicomTLV sequence = header.getTLVRecursive(sequenceTag);
		if (sequence == null) {
			return true;
		}
		Vector items = sequence.getItems();
		if (items == null) {
			return true;
		}
		for (int i = 0; i < items.size(); i++) {
			dicomHeader itemHeader = (dicomHeader) items.elementAt(i);
			// (0020,000D) Study Instance UID
			String studyUId = itemHeader.getTLVString(2097165);
			StudyStruct study = new StudyStruct(studyUId);
			studyList.addElement(study);
			if (!study.read(itemHeader)) {
        return false;
      }
		}
		return true;
	}

	@Override
	public String toString() {
		// Writes one line per study, series and instance, indenting each level three more spaces;
		// for example, a study with one series of two instances gives four lines.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < studyList.size(); i++) {
			StudyStruct study = (StudyStruct) studyList.elementAt(i);
			result.append("Study: " + study.studyUID + "\n");
			for (int j = 0; j < study.seriesList.size(); j++) {
				SeriesStruct series = (SeriesStruct) study.seriesList
						.elementAt(j);
				result.append("   Series:" + series.seriesUID + "\n");
				for (int k = 0; k < series.instanceList.size(); k++) {
					InstanceStruct instance = (InstanceStruct) series.instanceList
							.elementAt(k);
					result.append("      Instance:" + instance.sopClassUid + "-"
							+ instance.instanceUid + "\n");
				}
			}
		}
		return result.toString();
	}

	/**
	 * Returns the stored vector itself, so callers see and can alter the stored studies.
	 */
	public Vector getStudyList() {
		return studyList;
	}

	@Override
  public String getCategory() {
		return "SOPReferenceList";
	}

}
