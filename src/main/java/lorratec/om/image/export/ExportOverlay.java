/*
 * Groups overlay elements for an exported image with a reference size, keeping the elements in
 * insertion order in a Vector.
 */
package lorratec.om.image.export;

import java.awt.Dimension;
import java.util.Vector;

public class ExportOverlay
{
	private Dimension referenceDimension = null;
	private Vector elements = null;

	public ExportOverlay(Dimension referenceDimension)
	{
		this.referenceDimension = referenceDimension;
		elements = new Vector();
	}

	public void addOverlayElement(ExportOverlayElement element)
	{
		// Null elements are dropped here, so the returned Vector never holds null.
		if (element != null)
			elements.addElement(element);
	}

	public Vector getOverlayElements()
	{
		return elements;
	}


	public Dimension getReferenceDimension()
	{
		return referenceDimension;
	}
}
