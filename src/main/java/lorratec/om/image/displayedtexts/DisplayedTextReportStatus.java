/*
 * Shows an icon and a line of text for the report status of the study behind the currently
 * displayed image, plus a tooltip and a popup menu. getCellInfo caches the study document and its
 * status record in two fields, and rebuilds the record only when a different document object
 * appears. Because of this, getImage, getText, getTooltipText and isVisible can each call it on
 * every paint without rebuilding. A record exists only when the document's report status is 4 or
 * more; otherwise the text is null and the actor hides. cleanMemory drops the cache.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

import lorratec.awt.actions.Action;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.label.DisplayedTextImagePainter;
import lorratec.util.StringUtilities;

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// DisplayedTextReportStatus : affiche une icone et une phrase représentant l"etat du compte-rendu
//                             le document doit être une étude (doc.getElMM(ElMM) != null)
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class DisplayedTextReportStatus extends DisplayedTextActor
	implements ISliceActorWithTooltip, DisplayedTextImagePainter.ImageProvider {

	/**
	 * Last document seen by getCellInfo, compared by reference to decide whether info must be
	 * rebuilt.
	 */
	private ElMM doc = null;
	/**
	 * Status record for doc; null when there is no document or its report status is below 4.
	 */
	private basicElHeader.ReportStatusCellInfo info = null;
            
	public DisplayedTextReportStatus (ImageSlice imageSlice, DisplayedTextList.Corner corner)
	{
		this(imageSlice, corner, 0f);
	}

	public DisplayedTextReportStatus (ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
	{
		super(imageSlice, corner, priority);
		setPainter(new DisplayedTextImagePainter(this, this));
	}

	//--------------------------------------------------------------------------------
	// Listen clic
	//--------------------------------------------------------------------------------

	private MouseAdapter mouseListener = new MouseAdapter(){
		// Popup triggers are checked on both press and release because AWT platforms differ on
		// which event reports isPopupTrigger; events already consumed elsewhere are ignored.
		public void mousePressed(MouseEvent e) {
			if (!e.isConsumed() && e.isPopupTrigger()) {
				onPopup(e);
			}
		}
		public void mouseReleased(MouseEvent e) {
			if (!e.isConsumed() && e.isPopupTrigger()) {
				onPopup(e);
			}
		}
	};

	//--------------------------------------------------------------------------------
	// getCellInfo()
	//--------------------------------------------------------------------------------

	private basicElHeader.ReportStatusCellInfo getCellInfo() {
            
		//--------------------------------------------------------------------------------------------------------------------------
		// Fetch document
		//--------------------------------------------------------------------------------------------------------------------------
		if(getImageSlice()!= null 
                   && getImageSlice().getCurrentlyDisplayedDicomImage() != null
                   && getImageSlice().getCurrentlyDisplayedDicomImage().getDicomStudy() != null
                   && getImageSlice().getCurrentlyDisplayedDicomImage().getDicomStudy().getElMM() != null
                ) {
			// The comparison is by reference. The same document object keeps its cached record
			// even if its report status changes, until another document, or none, resets the
			// cache.
			if(getImageSlice().getCurrentlyDisplayedDicomImage().getDicomStudy().getElMM() != doc) {
				// Document changed => re-compute
				doc = getImageSlice().getCurrentlyDisplayedDicomImage().getDicomStudy().getElMM();
				// A status below 4 leaves info null, so getText returns null and isVisible hides
				// the actor.
				if(doc.getReportStatus() >= 4)  {
					info = new basicElHeader.ReportStatusCellInfo(getImageSlice().getCurrentlyDisplayedDicomImage().getDicomStudy().getElMM());
					
				} else {
					info = null;
				}
			}
		}
		else {
                    // Without a current image, study or document, info and doc are both cleared;
                    // the next document seen is then recomputed.
                    doc = null;
                    info = null;
                }

		//--------------------------------------------------------------------------------------------------------------------------
		// Return Info record
		//--------------------------------------------------------------------------------------------------------------------------
		return info;
	}

	//-----------------------------------------------------------------------------
	// getImage()
	// Method of the "DisplayedTextImagePainter.ImageProvider" interface
	//-----------------------------------------------------------------------------
	public Image getImage() {
		basicElHeader.ReportStatusCellInfo info = getCellInfo();
		if(info != null) {
			// The icon is taken from the cached record; with no record the image painter receives
			// null.
			return info.getCellIcon().getImage();
		}
		return null;
	}

	//-----------------------------------------------------------------------------
	// getText()
	//-----------------------------------------------------------------------------
	public Object getText() {
		basicElHeader.ReportStatusCellInfo info = getCellInfo();
		if(info != null) {
			return info.getCellText();
		} else {
			return null;
		}
	}

	//--------------------------------------------------------------------------------
	// isValid()
	//--------------------------------------------------------------------------------
	public boolean isValid() {

		//
		//  Check parent
		//
		if (!super.isValid()) {
			return false;
		}
		return getImageSlice().getSliceParam().isTextDisplayed();
	}

	//--------------------------------------------------------------------------------
	// isVisible()
	//--------------------------------------------------------------------------------
	public boolean isVisible() {

		// A null text, meaning no status record, hides the actor before any other check.
		if (getText() == null ) {
			return false;
		}

		if (!isSliceLargeEnoughToDisplayText()) {
			return false;
		}

		ImageSliceViewer isv = getImageSlice().getImageSliceViewer();
		if (getImageSlice().getSliceParam() == null) {
			return false;
		}
		if (isv == null) {
			return false;
		}
		// Also hidden while the viewer's info panel is showing, while text display is off for the
		// window, during navigation and in special paint mode.
		if (isv.getInfoPanel().isVisible()){
			return false;
		}
		if (!isv.getImageWindowParam().getDisplayText()) {
			return false;
		}

		if (getImageSlice().isNavigating()) {
			return false;
		}
		if (getImageSlice().isSpecialPaintMode()){
			return false;
		}
		return true;
	}

	//-------------------------------------------
	// getMouseListener()
	//-------------------------------------------
	public MouseListener getMouseListener() {
		return mouseListener;
	}

	//-------------------------------------------
	// onPopup()
	//-------------------------------------------
	private void onPopup(MouseEvent e) {
		//
		//  Get exit menu item (TMR HE only)
		//
		if (tmr.isTmrHE()  && thisLorratecApplication.hasReportAssignPermission()) {
			// The menu is offered only when tmr.isTmrHE() holds, the application grants
			// report-assign permission and the ExitAndReport action is valid. The event is then
			// consumed so later listeners skip it.
			Action a = getImageSlice().getImageSliceViewer().getActions().getAction("ExitAndReport");
			if(a.isValid()) {
				e.consume();
				JPopupMenu menu = new JPopupMenu();
				menu.add(a.getMenuItem());

				// The menu opens just below the actor: its top-left corner shifted down by its
				// height, in the slice's coordinates.
				Point pos = getBounds().getLocation();
				pos.y += getBounds().height;
				menu.show(getImageSlice(), (int)pos.getX(), (int)pos.getY());

			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Point getTooltipPosition(MouseEvent mouseEvent) {
		// The tooltip is raised 20 pixels per line above the actor's top-left corner. An empty
		// last token is not counted, and at least one line is assumed; three tokens with an empty
		// last one raise it by 40 pixels.
		String[] lines = StringUtilities.getTokens(getTooltipText(), "\n", false);
		int nbLines = lines.length;

		if (lines != null && lines[lines.length - 1].isEmpty()) {
			nbLines--;
		}

		if (nbLines < 1) {
			nbLines = 1;
		}
		
		Point point = getBounds().getLocation();
		point.y -= nbLines * 20;
		return point;
	}

	@Override
	public String getTooltipText() {
		basicElHeader.ReportStatusCellInfo cell = getCellInfo();
		if (cell != null) {
			return cell.getCellTooltip();
		}
		return null;
	}
	
	/**
	 * Clearing both fields makes the next getCellInfo call rebuild from the current document.
	 */
	public void cleanMemory(){
		super.cleanMemory();
		this.doc = null;
		this.info = null;
	}
}
