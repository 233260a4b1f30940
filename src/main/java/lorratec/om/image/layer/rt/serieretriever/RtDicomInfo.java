/*
 * Holds a tree of RT document descriptions, each built around a DocMM. Every RtDocInfo keeps a
 * modality label, a document id and a Properties map from fixed tag labels to PropertyInfo values
 * that carry a state. The subclasses keep child lists, and getSubNodes returns a node's direct
 * children, so the shown links run from base series to struct, struct to plan, and plan to dose.
 * RtDicomInfo keeps the top-level entries in insertion order and can find a base series by its
 * document. Each UID getter reads the map directly, so its setter must have stored that key first.
 */
package lorratec.om.image.layer.rt.serieretriever;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lorratec.db.DocMM;

public class RtDicomInfo {
	
	/**
	 * Pairs a label with display text and a state; null or empty input is stored as "<not set>"
	 * and marked NOT_PROVIDED.
	 */
	public static class PropertyInfo {
		public static enum State {
			NOT_PROVIDED,
			NORMAL,
			ERROR
		}

		private String property;
		private String value;
		/**
		 * Default for a value that is present; the constructors replace it when the value is
		 * missing.
		 */
		private State propertyState = State.NORMAL;
		
		public PropertyInfo(String property, String value) {
			this.property = property;
			this.value = checkNotSet(value);
			if (isNotSet(value))
				this.propertyState = State.NOT_PROVIDED; 
		}
		
		/**
		 * The given state applies only when the value is present: for example, ("X", "", ERROR)
		 * still ends as NOT_PROVIDED with the value "<not set>".
		 */
		public PropertyInfo(String property, String value, State propertyState) {
			this(property, value);
			this.propertyState = 
				isNotSet(value) ? State.NOT_PROVIDED : propertyState; 
		}
		/**
		 * Unlike the constructors, this does not check the value, so it can mark a "<not set>"
		 * entry NORMAL or ERROR.
		 */
		public void setPropertyState(State propertyState) {
			this.propertyState = propertyState;
		}
		public String getProperty() {
			return property;
		}
		public String getValue() {
			return value;
		}
		public State getPropertyState() {
			return propertyState;
		}
		
		/**
		 * Protected so that RtDocInfo can reuse the same placeholder text for its initial id.
		 */
		protected static String checkNotSet(String value) {
			return isNotSet(value) ? "<not set>" : value.toString();
		}
		
		private static boolean isNotSet(String value) {
			return (value == null) || (value.isEmpty());
		}
		
		@Override
		public String toString() {
			return property + ": " + value;
		}
	} // class PropertyInfo
	
	
	public static class RtDocInfo {
		/**
		 * Each constant is both the Properties key and the label stored inside its PropertyInfo,
		 * so the map key and getProperty() match.
		 */
		public static final String FRAME_OF_REFERENCE_UID = 
				"Frame Of Reference UID (0020,0052)";
		public static final String SERIES_INSTANCE_UID =
				"Series Instance UID (0020,000e)";
		public static final String SOP_INSTANCE_UID = 
				"SOP Instance UID (0008,1155)";
		public static final String REFERENCED_STRUCT_INSTANCE_UID =
				"Referenced RTSTRUCT Instance UID (300C,0060)";
		public static final String REFERENCED_DOSE_INSTANCE_UID =
				"Referenced RTDOSE Instance UID (300C,0080)";
		public static final String REFERENCED_PLAN_INSTANCE_UID =
				"Referenced RTPLAN Instance UID (300C,0002)";
		public static final String REFERENCED_SERIES_UID =
				"Referenced Series UID (3006,0014)";
		
		public static final String STUDY_ID = "Study ID (0020,0010)";
	
		DocMM doc;
		String modality;
		String docId;
		
		/**
		 * Values are PropertyInfo objects under the label keys above; Properties is a Hashtable,
		 * so its iteration order does not follow insertion.
		 */
		Properties properties = new Properties();
		
		/**
		 * The placeholder id is replaced at once by doc.getId(), so doc must not be null; modality
		 * stays "<no modality>" unless a subclass or setModality changes it.
		 */
		public RtDocInfo(DocMM doc) {
			this.modality = "<no modality>"; //$NON-NLS-1$
			this.docId = PropertyInfo.checkNotSet(null);
			this.doc = doc;
			this.docId = doc.getId();
		}
		
		protected DocMM getDoc() {
			return doc;
		}
		
		protected void setDoc(DocMM doc) {
			this.doc = doc;
		}
				
		/**
		 * Each setter replaces any earlier entry under its key: the error flag selects ERROR over
		 * NORMAL, and a null or empty value still forces NOT_PROVIDED.
		 */
		protected void setStudyId(String studyId, boolean error) {
			properties.put(STUDY_ID, new PropertyInfo(STUDY_ID, studyId, 
					error ? PropertyInfo.State.ERROR : PropertyInfo.State.NORMAL));
		}
		/**
		 * Returns "<not set>" for an id stored as null or empty; the lookup result is dereferenced
		 * directly, so setStudyId must have run.
		 */
		public String getStudyId() {
			return ((PropertyInfo)properties.get(STUDY_ID)).getValue();
		}
		
		protected String getFrameOfReferenceUid() {
			return ((PropertyInfo)
					properties.get(FRAME_OF_REFERENCE_UID)).getValue();
		}
		/**
		 * Each single-argument overload delegates with error set to false, so the value is stored
		 * as NORMAL or NOT_PROVIDED.
		 */
		protected void setFrameOfReferenceUid(String frameOfReferenceUid) {
			setFrameOfReferenceUid(frameOfReferenceUid, false);
		}
		protected void setFrameOfReferenceUid(String frameOfReferenceUid, boolean error) {
			properties.put(FRAME_OF_REFERENCE_UID, new PropertyInfo(FRAME_OF_REFERENCE_UID,
					frameOfReferenceUid, error
					? PropertyInfo.State.ERROR
					: PropertyInfo.State.NORMAL
			));
		}
		
		protected String getSeriesInstanceUid() {
			return ((PropertyInfo)properties.get(SERIES_INSTANCE_UID))
					.getValue();
		}
		protected void setSeriesInstanceUid(String seriesInstanceUid) {
			setSeriesInstanceUid(seriesInstanceUid, false);
		}
		protected void setSeriesInstanceUid(String seriesInstanceUid, boolean error) {
			properties.put(SERIES_INSTANCE_UID, new PropertyInfo( SERIES_INSTANCE_UID, 
					seriesInstanceUid, 
					error ? PropertyInfo.State.ERROR : PropertyInfo.State.NORMAL
			));
		}
		
		protected String getSopInstanceUid() {
			return ((PropertyInfo)properties.get(SOP_INSTANCE_UID)).getValue();
		}
		protected void setSopInstanceUid(String sopInstanceUid) {
			setSopInstanceUid(sopInstanceUid, false);
		}
		protected void setSopInstanceUid(String sopInstanceUid, boolean error) {
			properties.put(SOP_INSTANCE_UID, new PropertyInfo(SOP_INSTANCE_UID, 
					sopInstanceUid, 
					error ? PropertyInfo.State.ERROR : PropertyInfo.State.NORMAL
			));
		}
		
		protected String getModality() {
			return modality;
		}
		
		protected void setModality(String modality) {
			this.modality = modality;
		}

		protected String getDocId() {
			return docId;
		}
		
		protected void setDocId(String docId) {
			this.docId = docId;
		}
		
		public Properties getProperties() {
			return properties;
		}
		
		/**
		 * Returns a new empty list; the subclasses start from it and append their own children.
		 */
		public List<RtDocInfo> getSubNodes() {
			return new ArrayList<>(0);			
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(modality);
			sb.append(" - ");
			sb.append(docId);
			return sb.toString();
		}
		
		public String getTitle() {
			return modality;
		}
		
		public String getExtraInfo() {
			return docId;
		}
	} // class RtDocInfo
	
	
	public static class BaseSeriesDocInfo extends RtDocInfo {

		/**
		 * Shown in toString and getTitle; it stays 0 until setNbImages is called.
		 */
		int nbImages = 0;
		List<RtStructDocInfo> structDocList = new ArrayList<>();
		
		public BaseSeriesDocInfo(DocMM doc) {
			super(doc);
		}

		public void addRtStruct(RtStructDocInfo structDocInfo) {
			structDocList.add(structDocInfo);
		}
		
		public void setNbImages(int nbImages) {
			this.nbImages = nbImages;
		}
		
		public int getNbImages() {
			return nbImages;
		}

		/**
		 * Builds a fresh list each call, so a caller can change it without affecting
		 * structDocList; structs appear in the order they were added.
		 */
		@Override
		public List<RtDocInfo> getSubNodes() {
			List<RtDocInfo> subNodes = new ArrayList<>();
			subNodes.addAll(super.getSubNodes());
			subNodes.addAll(structDocList);
			return subNodes;
		}
		
		/**
		 * For example, modality "CT", 120 images and id "42" give "CT (120 images) - 42".
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(modality);
			sb.append(" (");
			sb.append(nbImages);
			sb.append(" images) - ");
			sb.append(docId);
			return sb.toString();
		}

		/**
		 * Leaves the id out; getExtraInfo, inherited from RtDocInfo, supplies it separately.
		 */
		@Override
		public String getTitle() {
			StringBuilder sb = new StringBuilder();
			sb.append(modality);
			sb.append(" (");
			sb.append(nbImages);
			sb.append(" images)");
			return sb.toString();
		}

	} // class BaseSeriesDocInfo

	
	/**
	 * Has no children of its own; it records the UIDs of the struct and plan it references under
	 * the shared label keys.
	 */
	public static class RtDoseDocInfo extends RtDocInfo {

		public RtDoseDocInfo(DocMM doc) {
			super(doc);
			modality = "RTDOSE";
		}
		
		public void setStructInstanceUid(String refInstanceUID) {
			setStructInstanceUid(refInstanceUID, false);
		}
		public void setStructInstanceUid(String refInstanceUID,
				boolean error) {
			properties.put(REFERENCED_STRUCT_INSTANCE_UID, 
					new PropertyInfo(REFERENCED_STRUCT_INSTANCE_UID,
							refInstanceUID,
							error 
								? PropertyInfo.State.ERROR
								: PropertyInfo.State.NORMAL
					));
		}
		public void setPlanInstanceUid(String refInstanceUID) {
			setPlanInstanceUid(refInstanceUID, false);
		}
		public void setPlanInstanceUid(String refInstanceUID, boolean error) {
			properties.put(REFERENCED_PLAN_INSTANCE_UID, 
					new PropertyInfo(REFERENCED_PLAN_INSTANCE_UID,
							refInstanceUID,
							error 
							? PropertyInfo.State.ERROR
							: PropertyInfo.State.NORMAL
							));
		}
	}
	

	/**
	 * Its children are the dose entries added through addRtDose, which getSubNodes returns in the
	 * order they were added.
	 */
	public static class RtPlanDocInfo extends RtDocInfo {
		List<RtDoseDocInfo> doseDocList = new ArrayList<>();
		
		public RtPlanDocInfo(DocMM doc) {
			super(doc);
			modality = "RTPLAN";
		}
		
		public void addRtDose(RtDoseDocInfo doseDocInfo) {
			doseDocList.add(doseDocInfo);
		}
		
		public void setStructInstanceUid(String refInstanceUID) {
			setStructInstanceUid(refInstanceUID, false);
		}
		public void setStructInstanceUid(String refInstanceUID,
				boolean error) {
			properties.put(REFERENCED_STRUCT_INSTANCE_UID, 
					new PropertyInfo(REFERENCED_STRUCT_INSTANCE_UID,
							refInstanceUID,
							error 
								? PropertyInfo.State.ERROR
								: PropertyInfo.State.NORMAL
					));
		}
		
		public void setDoseInstanceUid(String refInstanceUID) {
			setDoseInstanceUid(refInstanceUID, false);
		}
		public void setDoseInstanceUid(String refInstanceUID, boolean error) {
			properties.put(REFERENCED_DOSE_INSTANCE_UID, 
					new PropertyInfo(REFERENCED_DOSE_INSTANCE_UID,
							refInstanceUID,
							error 
							? PropertyInfo.State.ERROR
							: PropertyInfo.State.NORMAL
							));
		}

		@Override
		public List<RtDocInfo> getSubNodes() {
			List<RtDocInfo> subNodes = new ArrayList<>();
			subNodes.addAll(super.getSubNodes());
			subNodes.addAll(doseDocList);
			return subNodes;
		}
	} // class RtPlanDocInfo
	
	
	/**
	 * Its children are the plan entries added through addRtPlan, which getSubNodes returns in the
	 * order they were added.
	 */
	public static class RtStructDocInfo extends RtDocInfo {
		List<RtPlanDocInfo> planDocList = new ArrayList<>();
		
		public RtStructDocInfo(DocMM doc) {
			super(doc);
			modality = "RTSTRUCT";
		}
		
		public void setRefSeriesUid(String seriesUID) {
			setRefSeriesUid(seriesUID, false);
		}
		public void setRefSeriesUid(String seriesUID, boolean error) {
			properties.put(REFERENCED_SERIES_UID, 
					new PropertyInfo(REFERENCED_SERIES_UID,
							seriesUID,
							error 
								? PropertyInfo.State.ERROR
								: PropertyInfo.State.NORMAL
					));
		}
		
		public void addRtPlan(RtPlanDocInfo planDocInfo) {
			this.planDocList.add(planDocInfo);
		}

		@Override
		public List<RtDocInfo> getSubNodes() {
			List<RtDocInfo> subNodes = new ArrayList<>();
			subNodes.addAll(super.getSubNodes());
			subNodes.addAll(planDocList);
			return subNodes;
		}
	}

	
	/**
	 * The top-level entries in the order they were added; getDocInfoList returns this same list,
	 * not a copy.
	 */
	List<RtDocInfo> docInfoList = new ArrayList<>();
	
	public RtDicomInfo() {
	}

	/**
	 * Scans in insertion order and returns the first entry whose document equals the argument, or
	 * null if none matches. The argument must not be null, and a matching entry must be a
	 * BaseSeriesDocInfo, or the cast fails.
	 */
	public BaseSeriesDocInfo findBaseSeries( DocMM baseSeriesDoc ) {
		BaseSeriesDocInfo result = null;
		for (RtDocInfo docInfo : docInfoList) {
			if (baseSeriesDoc.equals(docInfo.getDoc())) {
				result = (BaseSeriesDocInfo)docInfo;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Numbers the entries from 1 with no separator between them, for example "[1] RTPLAN - 7[2]
	 * RTDOSE - 9".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i = 1;
		for (RtDocInfo docInfo : docInfoList) {
			sb.append("[");  //$NON-NLS-1$
			sb.append( i );
			sb.append("] "); //$NON-NLS-1$
			sb.append( docInfo );
			
			i++;
		}
		return sb.toString();
	}
	
	public List<RtDocInfo> getDocInfoList() {
		return docInfoList;
	}
	
	public void add(RtDocInfo rtDocInfo) {
		docInfoList.add(rtDocInfo);
	}

}
