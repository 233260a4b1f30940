/*
 * Status-bar label that shows the report-status icon and tooltip of the study's first report
 * element and offers the viewer's "ExitAndReport" action in a popup menu. updateIcon runs once in
 * the constructor, looking up the element through getElMM.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;

import lorratec.awt.JMultiLineToolTip;
import lorratec.awt.actions.Action;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.IComplexCellInfo;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomStudyViewer;

public class ReportStatusStatusBarIcon extends JLabel {
	private final DicomStudyViewer studyViewer;

	public ReportStatusStatusBarIcon(DicomStudyViewer studyViewer) {
		this.studyViewer = studyViewer;
		updateIcon();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Checked on both press and release because Swing platforms differ in which event
				// is the popup trigger.
				if (!e.isConsumed() && e.isPopupTrigger())
					onPopup(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!e.isConsumed() && e.isPopupTrigger())
					onPopup(e);
			}
		});
	}

	private void updateIcon(){
		IComplexCellInfo cellInfo = getCellInfo();
		// Shown only when a report element exists and its report status equals 4; otherwise the
		// label is hidden.
		if ( cellInfo != null && getElMM().getReportStatus() == 4 ) {
			ImageIcon cellIcon = cellInfo.getCellIcon();
			if (cellIcon != null) {
				setIcon(cellIcon);
				setVisible(true);
			} else
				setVisible( false);
			// Tooltip is set even when the icon is missing and the label is hidden.
			setToolTipText(cellInfo.getCellTooltip());
		} else
			setVisible( false );
	}

	/**
	 * 
	 * @return the ElMM for the current op. Returns null if no report can be found
	 */
	public ElMM getElMM() {
		// Returns the first document whose first element is non-null.
		List<DocMM> concernedNetworkDocuments = studyViewer.getConcernedNetworkDocuments();
		for (DocMM docMM : concernedNetworkDocuments) {
			ElMM elMM  = (ElMM)docMM.getFirstElement();
			if (elMM!= null)
				return elMM;
		}
		return null;
	}
	
	private IComplexCellInfo getCellInfo() {
		ElMM elMM = getElMM();
		if (elMM != null)
			return new basicElHeader.ReportStatusCellInfo(elMM);
		else
			return null;
	}
	
	private void onPopup(MouseEvent e) {
		// Menu offered only when tmr.isTmrHE() holds and "reportPermission" is true, default
		// false.
		if (!tmr.isTmrHE())
			return;
		if (!thisLorratecApplication.getBooleanProperty("reportPermission", false))
			return;
		Action helloAction = studyViewer.getActions().getAction("ExitAndReport");
		// Consumed only when the action is valid; otherwise the event passes on untouched.
		if (helloAction.isValid()) {
			e.consume();
			JPopupMenu menu = new JPopupMenu();
			menu.add(helloAction.getMenuItem());
			Point location = getBounds().getLocation();
			location.y += getBounds().height;
			menu.show(this, (int)location.getX(), (int)location.getY());
		}
	}
	
@Override
public JToolTip createToolTip() {
	return new JMultiLineToolTip();
}
}
