/*
 * Base for actions that switch the report template. Triggering one fires a ChangeReportEvent that
 * carries the viewer, the patient id, the exam index and the subclass's template suffix. These
 * actions are always valid and always enabled.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.db.ElMM;
import lorratec.entity.tmr.ReportHandler;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.winscribe.event.ChangeReportEvent;

public abstract class AbstractWinscribeReportAction extends ImageSliceViewerAction {

	public AbstractWinscribeReportAction(ImageSliceViewer imageWindow, String id, String name, String iconFile) {
		super(imageWindow, id, name, iconFile);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switchReportTemplate();
	}
	
	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isActionEnabled() {
		return true;
	}

	protected void switchReportTemplate() {
		// Patient id and exam index come from the study shown in this viewer; only the suffix
		// differs between subclasses.
		ElMM.StudyIdentifier studyIdentifier = getImageSliceViewer().getDicomStudy().getStudyIdentifier();
		ReportHandler.getDefaultEventProducer().fireEvent(
			new ChangeReportEvent(getImageSliceViewer(), 
					studyIdentifier.getPatientId(),
					studyIdentifier.getExamIndex(), 
					getTemplateSuffix())
		);
	}
	
	/**
	 * Supplies the template suffix sent with the event.
	 */
	public abstract String getTemplateSuffix();
}
