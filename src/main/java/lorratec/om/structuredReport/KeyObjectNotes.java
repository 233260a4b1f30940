/*
 * Reads fields out of a key object note structured report. Every tree query starts from the first
 * child of the document tree, treated as the report root, and looks only at that root's direct
 * children. The referenced-UID queries instead walk the study, series and instance lists of the
 * current requested procedure evidence and flatten them in list order.
 */
package lorratec.om.structuredReport;

import java.util.Enumeration;
import java.util.Vector;

import lorratec.om.structuredReport.model.DSRDocumentTreeNode;
import lorratec.om.structuredReport.model.DSRImageReferenceValue;
import lorratec.om.structuredReport.model.DSRImageTreeNode;
import lorratec.om.structuredReport.model.DSRSopInstanceReferenceList;
import lorratec.om.structuredReport.model.DSRTextTreeNode;
import lorratec.util.System_Out_Display;

public class KeyObjectNotes extends StructuredReport {

	public String getKeyObjectDescription() {
		Enumeration children;
		DSRDocumentTreeNode rootNode;
		
		// nextElement throws NoSuchElementException if the document tree has no children.
		rootNode = (DSRDocumentTreeNode)getDocumentTree().getChildren().nextElement();
		children = rootNode.getChildren();
		while (children.hasMoreElements()) {
			rootNode = (DSRDocumentTreeNode)children.nextElement();
			String conceptValue = rootNode.getConceptName().getValue();
			// A match that is not a text node is passed over and the scan goes on; the first
			// matching text node wins, and null comes back when none matches.
			if(conceptValue!= null && "113012".equals( conceptValue ))
			{
				if(rootNode instanceof DSRTextTreeNode)
					return ((DSRTextTreeNode)rootNode).getValue();
			}
		}
		
		return null;
	}
	
	public Vector<DSRImageReferenceValue> getImageReferenceValues() {
		Vector<DSRImageReferenceValue> result;
		Enumeration children;
		DSRDocumentTreeNode node;
		
		result = new Vector<DSRImageReferenceValue>();
		children = ((DSRDocumentTreeNode)getDocumentTree().getChildren().nextElement()).getChildren();
		while (children.hasMoreElements()) {
			node = (DSRDocumentTreeNode)children.nextElement();
			// Both the node class and node type 2 must hold; grandchildren of the root are never
			// reached.
			if (node instanceof DSRImageTreeNode && node.getNodeType() == 2) {
				result.add(((DSRImageTreeNode)node).getValue());
			}
		}
		
		return result;
	}
	
	public String getKeyObjectDocumentTitle() {		
		DSRDocumentTreeNode rootNode;
		rootNode = (DSRDocumentTreeNode)this.getDocumentTree().getChildren().nextElement();
		// The title is the meaning of the root concept name, not its code value.
		return rootNode.getConceptName().getMeaning();
	}

	public Vector getReferencedInstanceUids() {
		Vector result;
		DSRSopInstanceReferenceList currentRequestedProcedureEvidence;
		Vector studyList;
		Vector seriesList;
		Vector instanceList;
		DSRSopInstanceReferenceList.StudyStruct study;
		DSRSopInstanceReferenceList.SeriesStruct series;
		DSRSopInstanceReferenceList.InstanceStruct element;
		
		result = new Vector();
		currentRequestedProcedureEvidence = this.getCurrentRequestedProcedureEvidence();
		studyList = currentRequestedProcedureEvidence.getStudyList();
		// Example: one study whose two series hold 3 and 1 instances yields 4 UIDs in list order,
		// with duplicates kept.
		for (int i=0; i<studyList.size(); i++) {
			study = (DSRSopInstanceReferenceList.StudyStruct)studyList.elementAt(i);
			seriesList = study.getSeriesList();
			for (int j=0; j<seriesList.size(); j++) {
				series = (DSRSopInstanceReferenceList.SeriesStruct)seriesList.elementAt(j);
				instanceList = series.getInstanceList();
				for (int k=0; k<instanceList.size(); k++) {
					element = (DSRSopInstanceReferenceList.InstanceStruct)instanceList.elementAt(k);
					result.addElement(element.getInstanceUid());
				}
			}
		}
		
		return result;
	}
	
	public Vector getReferencedSeriesUids() {
		Vector result;
		DSRSopInstanceReferenceList currentRequestedProcedureEvidence;
		Vector studyList;
		Vector seriesList;
		DSRSopInstanceReferenceList.StudyStruct study;
		DSRSopInstanceReferenceList.SeriesStruct series;
		
		result = new Vector();
		currentRequestedProcedureEvidence = this.getCurrentRequestedProcedureEvidence();
		studyList = currentRequestedProcedureEvidence.getStudyList();
		// Yields one entry per series across all studies, duplicates included.
		for (int i=0; i<studyList.size(); i++) {
			study = (DSRSopInstanceReferenceList.StudyStruct)studyList.elementAt(i);
			seriesList = study.getSeriesList();
			for (int j=0; j<seriesList.size(); j++) {
				series = (DSRSopInstanceReferenceList.SeriesStruct)seriesList.elementAt(j);
				result.addElement(series.getSeriesUID());
			}
		}
		
		return result;
	}
	
	/** Returns an empty string if none */
	public String getReferencedStudyIUID() {
		DSRSopInstanceReferenceList currentRequestedProcedureEvidence;
		Vector studyList;
		
		currentRequestedProcedureEvidence = this.getCurrentRequestedProcedureEvidence();
		studyList = currentRequestedProcedureEvidence.getStudyList();
		// More than one study is logged but still answered with the first study's UID; zero
		// studies is logged too, before the empty result.
		if (studyList.size() != 1)
			System_Out_Display.addSaveError("KeyObjectNotes: Invalid number of referenced StudyIUID:"+studyList.size());
		if (studyList.isEmpty())
			return "";
		return ((DSRSopInstanceReferenceList.StudyStruct)studyList.firstElement()).getStudyUID();
	}
	
	public String getCategory() {
		return "KeyObjectNotes";
	}
}
