/*
 * Maps criteria strings to overlays. Each add wraps the criteria in an Archivable test, and
 * findOverlay returns the overlay of the first-added check that accepts the image, or null when
 * none does.
 */
package lorratec.om.image.export;

import java.util.Vector;

import lorratec.om.image.dicomImage;
import lorratec.util.Archivable;

public class ExportOverlayDictionary
{
	protected Vector overlayChecks = new Vector();

	public void add(String criteria, ExportOverlay overlay)
	{
		if (criteria == null)
			return;
		if (overlay == null)
			return;

		// If building the check throws, the pair is dropped without notice and lookups never see
		// it.
		try
		{
			overlayChecks.addElement(new ExportOverlayCheck(criteria, overlay));
		}
		catch (Exception e)
		{
		}
	}

	public ExportOverlay findOverlay(dicomImage image)
	{
		for (int i = 0; i < overlayChecks.size(); i++)
		{
			ExportOverlayCheck check = (ExportOverlayCheck)overlayChecks.elementAt(i);
			if (check.checkOverlay(image))
				return check.getOverlay();
		}

		return null;
	}

	protected static class ExportOverlayCheck
	{
		protected Archivable archivable = null;
		protected ExportOverlay overlay = null;

		public ExportOverlayCheck(String check, ExportOverlay overlay)
			throws Exception
		{
			this.overlay = overlay;
			archivable = new Archivable();
			archivable.addTest("CHECK\t" + check);
		}

		public boolean checkOverlay(dicomImage image)
		{
			// An image without a study never matches, because the test is evaluated against the
			// study.
			if (image.getDicomStudy() == null)
				return false;
			return archivable.isToBeArchived(image.getDicomStudy(), image);
		}

		public ExportOverlay getOverlay()
		{
			return overlay;
		}
	}
}
