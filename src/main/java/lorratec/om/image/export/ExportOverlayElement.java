/*
 * Base for overlay shapes, tying each element to a parent overlay that must not be null.
 */
package lorratec.om.image.export;

public abstract class ExportOverlayElement
{
	protected ExportOverlay parent = null;

	protected ExportOverlayElement(ExportOverlay parent)
	{
		if (parent == null)
			throw new RuntimeException("ExportOverlayElement constructor: parent argument cannot be null!");
		this.parent = parent;
	}
}
