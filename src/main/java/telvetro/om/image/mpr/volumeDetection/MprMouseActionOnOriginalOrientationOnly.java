/*
 * Wraps another ActionManager so that its mouse gestures only run on MPR slices whose plane normal
 * matches that of the study's first MPR image. Every call is forwarded to the wrapped action
 * except start, drag and stop, which are swallowed while the shared isForbidden flag is set. move
 * tracks the slice under the pointer: when that slice changes, it restores the old slice's cursor,
 * moves the axes listener from the old slice's filter to the new one, and recomputes isForbidden
 * and the cursor. An AxesEvent from the current slice's filter recomputes the same state, so
 * reslicing under a still pointer also takes effect.
 */
package telvetro.om.image.mpr.volumeDetection;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Observable;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.PatientAxes;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.events.AxesEvent;

/**
 * Wraps an action so that its mouse interactions are only applied on slices
 * whose orientation matches the original images.
 */
public class MprMouseActionOnOriginalOrientationOnly extends ActionManager
{
	/**
	 * The wrapped action, which receives every call that is not blocked.
	 */
	private final ActionManager actionManager;
	/**
	 * Slice last seen by move, and the only one whose filter carries resliceAxesListener; it is
	 * null until the first move.
	 */
	private MprImageWindowSlice currentSlice = null;
	/**
	 * Result of the last orientation check on currentSlice; it gates start, drag, stop and
	 * getCursor. It starts false, so gestures pass through before any move.
	 */
	private boolean isForbidden = false;

	private IEventListener resliceAxesListener = new IEventListener()
	{
		public void eventReceived(Event event)
		{
			// Other event types from the filter are ignored.
			if (event instanceof AxesEvent)
			{
				onResliceAxesChanged();
			}
		}
	};

	public MprMouseActionOnOriginalOrientationOnly(ActionManager actionManager)
	{
		// The base class is built with the wrapped action's name.
		super(actionManager.getActionName());
		this.actionManager = actionManager;
	}

	public void activate(ImageSliceViewer is)
	{
		actionManager.activate(is);
	}

	public void deactivate(ImageSliceViewer is)
	{
		actionManager.deactivate(is);
	}

	public void move(ImageSlice is, MouseEvent me)
	{
		// Delegation comes before the slice check, so the wrapped action sees every move, even
		// over a forbidden slice.
		actionManager.move(is, me);

		// This is a reference comparison; on the first move the old slice is null, and
		// restoreCursor and removeListener return early.
		if (is != currentSlice)
		{
			restoreCursor(currentSlice);
			removeListener(currentSlice);
			// The cast requires every slice passed in to be an MprImageWindowSlice, or a
			// ClassCastException is thrown.
			currentSlice = (MprImageWindowSlice) is;
			updateCursor(currentSlice);
			addListener(currentSlice);
		}
	}

	private void addListener(MprImageWindowSlice slice)
	{
		if (slice == null)
		{
			return;
		}

		slice.getFilter().getEventProducer().addEventListener(resliceAxesListener);
	}

	private void removeListener(MprImageWindowSlice slice)
	{
		// Unlike addListener, this also tolerates a slice whose filter or event producer is null.
		if ((slice == null) || (slice.getFilter() == null) || (slice.getFilter().getEventProducer() == null))
		{
			return;
		}
		slice.getFilter().getEventProducer().removeEventListener(resliceAxesListener);
	}

	private void updateCursor(MprImageWindowSlice slice)
	{
		if (slice == null)
		{
			return;
		}

		boolean newIsForbidden = !isActionAllowed(slice);

		// The info line is set on every update, whichever way the check goes.
		slice.getImageSliceViewer().setInfoLine(Language.translate("Volume can only be modified on the original images."));

		this.isForbidden = newIsForbidden;
		if (!isForbidden)
		{
			// isForbidden is already false here, so getCursor returns the wrapped action's cursor.
			slice.setCursor(getCursor());
		}
		else
		{
			slice.setCursor(getForbiddenCursor());
		}
	}

	private Cursor getForbiddenCursor()
	{
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	/**
	 * Compares the normalized Z axes only. For example, if the original Z is (0,0,1), an axial
	 * slice with Z (0,0,1) passes and a sagittal slice with Z (1,0,0) fails.
	 */
	private boolean isActionAllowed(MprImageWindowSlice slice)
	{
		PatientAxes originalAxes = slice.getImageSliceViewer().getDicomStudy().getMprDicomImages()[0].getPatientAxes();
		PatientAxes sliceAxes = slice.getDicomImage().getPatientAxes();
		boolean isAllowed = originalAxes.getZAxe().getNormalized().equalsApprox(sliceAxes.getZAxe().getNormalized());
		return isAllowed;
	}

	private void restoreCursor(MprImageWindowSlice slice)
	{
		if (slice == null)
		{
			return;
		}

		// In move this runs before updateCursor, so getCursor still reflects the isForbidden value
		// computed for the old slice.
		slice.setCursor(getCursor());
	}

	public void drag(ImageSlice is, MouseEvent mouseEvent)
	{
		// Consuming the event keeps the whole press-drag-release gesture away from the wrapped
		// action while forbidden.
		if (this.isForbidden)
		{
			mouseEvent.consume();
			return;
		}

		actionManager.drag(is, mouseEvent);
	}

	public void start(ImageSlice is, MouseEvent mouseEvent)
	{
		if (this.isForbidden)
		{
			mouseEvent.consume();
			// The warning appears once per press; the following drag and stop are silently
			// consumed.
			LorratecDialog.okDialog(Language.translate("Warning"), Language.translate("Volume can only be modified on the original images."),
					is.getImageSliceViewer(), LorratecDialog.ICON_WARNING);
			return;
		}

		actionManager.start(is, mouseEvent);
	}

	public void stop(ImageSlice is, MouseEvent mouseEvent)
	{

		if (this.isForbidden)
		{
			mouseEvent.consume();
			return;
		}
		actionManager.stop(is, mouseEvent);
	}

	private void onResliceAxesChanged()
	{
		updateCursor(this.currentSlice);
	}

	public Cursor getCursor()
	{
		// This lets the forbidden cursor replace the wrapped cursor wherever callers ask this
		// wrapper.
		if (this.isForbidden)
		{
			return getForbiddenCursor();
		}

		return actionManager.getCursor();
	}

	public int hashCode()
	{
		// hashCode and equals delegate, so the wrapper hashes like the wrapped action.
		return actionManager.hashCode();
	}

	public String getInstructions()
	{
		return actionManager.getInstructions();
	}

	public String getName()
	{
		return actionManager.getName();
	}

	public void setName(String name)
	{
		actionManager.setName(name);
	}

	public String getIconName()
	{
		return actionManager.getIconName();
	}

	public Icon getIcon(boolean smallIcon)
	{
		return actionManager.getIcon(smallIcon);
	}

	public void setRescaledIcon(JButton buttonToUpdate, boolean smallIcon)
	{
		actionManager.setRescaledIcon(buttonToUpdate, smallIcon);
	}

	public void setIconName(String icon)
	{
		actionManager.setIconName(icon);
	}

	public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser)
	{
		actionManager.cancel(iw, toolCancelledByUser);
	}

	public void scroll(ImageSlice is, MouseWheelEvent me)
	{
		// Wheel scrolling is forwarded without the orientation check.
		actionManager.scroll(is, me);

	}

	public String toString()
	{
		return actionManager.toString();
	}

	public String getToolName()
	{
		return actionManager.getToolName();
	}

	public boolean is2DAction()
	{
		return actionManager.is2DAction();
	}

	public boolean is3DAction()
	{
		return actionManager.is3DAction();
	}

	public boolean equals(Object obj)
	{
		return actionManager.equals(obj);
	}

	public boolean isActionEnabled(ImageSliceViewer window)
	{
		return actionManager.isActionEnabled(window);
	}

	public Observable getObservable()
	{
		return actionManager.getObservable();
	}

	public void addObserver(ImageSliceViewer window)
	{
		actionManager.addObserver(window);
	}

	public String getToolbarButtonName()
	{
		return actionManager.getToolbarButtonName();
	}

	public int getPropertyNumber()
	{
		return actionManager.getPropertyNumber();
	}

	public boolean isActionValid(ImageSliceViewer viewer)
	{
		return actionManager.isActionValid(viewer);
	}

	public JMenuItem createMenuItem(boolean smallIcon)
	{
		return actionManager.createMenuItem(smallIcon);
	}

	public KeyStroke getAccelerator()
	{
		return actionManager.getAccelerator();
	}

	public String getActionName()
	{
		return actionManager.getActionName();
	}

	public String getLongName()
	{
		return actionManager.getLongName();
	}

	public Image getHelpImage()
	{
		return actionManager.getHelpImage();
	}

	public Dimension getHelpImageDimension()
	{
		return actionManager.getHelpImageDimension();
	}
}
