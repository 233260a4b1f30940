/*
 * Shows a warning icon and translated text in a slice corner when viewers for different patients
 * are open, or when a two-image fusion mixes patients. The constructor creates its own
 * DifferentPatientsChecker and registers a weak listener on it. It then installs an image painter
 * fed by getImage and runs a first check. Every DifferentPatientsEvent repaints all viewers so
 * that isVisible is evaluated again. The tooltip lists the checker's patients, one per line.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;

import lorratec.awt.ImageIconManager;
import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.DifferentPatientsChecker;
import lorratec.om.image.DifferentPatientsEvent;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.label.DisplayedTextImagePainter;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * Display a warning when there are different patients opened
 */
public class DifferentPatientsWarning extends DisplayedTextActor implements ISliceActorWithTooltip, DisplayedTextImagePainter.ImageProvider, IEventListener {

	private ImageIcon warningIcon;
	private static final String WARNING_IMAGE = "warning_different_patients.gif";
	private DifferentPatientsChecker differentPatientsChecker;

	public DifferentPatientsWarning(final ImageSlice imageSlice, final DisplayedTextList.Corner corner) {
		this(imageSlice, corner, 0);
	}

	public DifferentPatientsWarning(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
		super(imageSlice,corner, priority);
		this.differentPatientsChecker = new DifferentPatientsChecker();
		this.differentPatientsChecker.addListener(new WeakEventListener(this));
		// This object is both the text and the image provider, so the painter draws getText next
		// to getImage.
		this.setPainter(new DisplayedTextImagePainter(this, this));
		// The listener is registered first, so any event raised by this first check is already
		// handled.
		this.differentPatientsChecker.updateAndCheckPatientList();
	}



	/**
	 * Repaints all opened viewers
	 */
	private void refreshViewers() {
		List<Viewer> viewers = ViewerManager.getViewerList();
		for (Viewer viewer : viewers) {
			viewer.repaint();
		}
	}

	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		// Overview slices never show the warning, whatever the patient check says.
		return !getImageSlice().isOverviewSlice();
	}

	@Override
	public boolean isVisible() {
		if (this.getImageSlice().isNavigating()) {
			return false;
		}

		// The fusion case counts only when exactly two images are displayed and their studies'
		// patients differ by equals; one or three images never count here.
		boolean notSamePatientFusion = getImageSlice().getDisplayedImages() != null &&
				getImageSlice().getDisplayedImages().size() == 2 &&
						!getImageSlice().getDisplayedImages().get(0).getDicomImage().getDicomStudy().getPatient()
										.equals(getImageSlice().getDisplayedImages().get(1).getDicomImage().getDicomStudy().getPatient());

		// && binds tighter than ||, so a mixed-patient fusion shows the warning even when the
		// checker's warning is deactivated.
		return differentPatientsChecker.isWarningActivated() && differentPatientsChecker.areDifferentPatientsOpened() || notSamePatientFusion;

	}

	@Override
	public Object getText() {
		return Language.translate("Warning - Different patients");
	}

	@Override
	public Image getImage() {
		if (warningIcon == null) {
			// The icon is loaded on first use and cached; if the lookup returns null, the default
			// image is cached instead, so later calls never look it up again.
			warningIcon = ImageIconManager.getInstance().retrieveIconFromName(WARNING_IMAGE);
			if (warningIcon == null) {
				warningIcon = new ImageIcon(ImageIconManager.getDefaultImage());
			}
		}
		return warningIcon.getImage();
	}

	@Override
	public String getTooltipText() {
		StringBuilder text = new StringBuilder();
		text.append("<html>");
		text.append(Language.translate("There are viewers opened for different patients")).append(": ");
		// Each " :: " separator in the checker's list becomes an HTML line break, giving one
		// patient per tooltip line.
		text.append(this.differentPatientsChecker.formatPatientsList().replaceAll(" :: ", "<br/>"));
		text.append("</html>");
		return text.toString();
	}

	@Override
	public Point getTooltipPosition(MouseEvent mouseEvent) {
		// getLocation returns a new Point, so shifting y moves only the tooltip anchor, to the
		// bottom-left of the drawn text, not the stored bounds.
		Point location = this.getBounds().getLocation();
		location.y += this.getBounds().height;
		return location;
	}

	@Override
	public void eventReceived(Event event) {
		// Other event types are ignored.
		if(event instanceof DifferentPatientsEvent)
			this.refreshViewers();
	}

}
