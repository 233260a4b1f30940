package lorratec.om.image.mammo.factory;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.mammo.MammoImageSlice;

/**
 * Stateless singleton; callers get a MammoImageSlice only when the mammo capability is on.
 */
public final class ImageSliceFactory {

	private static final ImageSliceFactory INSTANCE = new ImageSliceFactory();

	private ImageSliceFactory() {
		// constructor is private
	}

	public static ImageSliceFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Get an instance of {@link ImageSlice} or {@link MammoImageSlice} according to the context of the application. (Mammo or not)
	 *
	 * @param imageSliceViewer
	 *            An ImageSliceViewer containing the slice
	 * @param useInterface
	 *            Whether the slice uses an interface
	 * @param runOnlyFastRedraw
	 *            Whether only the fast redraw is run
	 *
	 * @return An instance of {@link ImageSlice} or one of its subclasses.
	 */
	public ImageSlice getImageSlice(final ImageSliceViewer imageSliceViewer, final boolean useInterface, final boolean runOnlyFastRedraw) {

		// Both branches receive the same arguments, so callers need not know which type they get.
		if (Capabilities.isMammo()) {
			return new MammoImageSlice(imageSliceViewer, useInterface, runOnlyFastRedraw);
		}

		return new ImageSlice(imageSliceViewer, useInterface, runOnlyFastRedraw);
	}

}
