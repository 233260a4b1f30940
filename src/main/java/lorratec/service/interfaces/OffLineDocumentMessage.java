/*
 * Holds the request fields for an offline document in transient fields and mirrors them into the
 * message elements. Each put method sets one field, then rebuilds the whole element list in a
 * fixed order of six. Getters read by position, so after any put all six slots exist, with unset
 * values null.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

public class OffLineDocumentMessage extends Message {
	// fields ************************************************************
	static final long serialVersionUID = 123456L;

	/**
	 * Transient, so these copies are not serialized; a received message is read through its
	 * elements, not these fields.
	 */
	private transient String docID = null;
	private transient String examIndex = null;
	private transient String studyIUID = null;
	private transient String patientID = null;
	private transient String coordOfRequester = null;
        private transient String seriesIUID = null;

	// constructors **********************************************************
	/**
	 * Constructor.
	 * 
	 * @param sessionIdentifier
	 *            - identifier of the session (a unique identifier as long as the
	 *            session exists)
	 */
	public OffLineDocumentMessage(String sessionIdentifier) {
		super(sessionIdentifier);
	}

	public void putDocID(String docID) {
		this.docID = docID;
		rebuildMessage();
	}

	public void putExamIndex(String examIndex) {
		this.examIndex = examIndex;
		rebuildMessage();
	}
        
	public void putStudyIUID(String studyIUID) {
		this.studyIUID = studyIUID;
		rebuildMessage();
	}
        
	public void putPatientID(String patientID) {
		this.patientID = patientID;
		rebuildMessage();
	}
        
	public void putSeriesIUID(String seriesIUID) {
		this.seriesIUID = seriesIUID;
		rebuildMessage();
	}
        
	public void putCoordinatesOfRequester(String coord) {
		this.coordOfRequester = coord;
		rebuildMessage();
	}

	private void rebuildMessage() {
		// Clearing first keeps exactly six elements, in the order docID, examIndex, studyIUID,
		// patientID, seriesIUID, coordOfRequester, which the getters' indices depend on.
		this.clear();
		put(docID);
		put(examIndex);
		put(studyIUID);
		put(patientID);
		put(seriesIUID);
		put(coordOfRequester);
	}

	public String getDocID() {
		// The size guards return null for a message with no puts yet.
		if (this.size() == 0)
			return null;
		return (String) this.get(0);
	}

	public String getExamIndex() {
		if (this.size() < 2)
			return null;
		return (String) this.get(1);
	}

	public String getStudyIUID() {
		if (this.size() < 3)
			return null;
		return (String) this.get(2);
	}
        
	public String getPatientID() {
		if (this.size() < 4)
			return null;
		return (String) this.get(3);
	}
        
	public String getSeriesIUID() {
		if (this.size() < 5)
			return null;
		return (String) this.get(4);
	}
        

	public String getCoordOfRequester() {
		if (this.size() < 6)
			return null;
		return (String) this.get(5);
	}
        
        @Override
        public String toString(){
            // Each value is included only when non-null, in an order that differs from the element
            // order.
            return "OffLineDoc["+ (getDocID()!=null?"docId='"+getDocID()+"' ":"")
                    + (getExamIndex()!=null?"examIndex='"+getExamIndex()+"' ":"")
                    + (getPatientID()!=null?"patientID='"+getPatientID()+"' ":"")
                    + (getSeriesIUID()!=null?"seriesIUID='"+getSeriesIUID()+"' ":"")
                    + (getStudyIUID()!=null?"studyIUID='"+getStudyIUID()+"' ":"")
                    +(getCoordOfRequester()!=null? " requested by '"+getCoordOfRequester()+"'" :"");
        
        }

}
