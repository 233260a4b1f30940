package lorratec.om.image.mammo.factory;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.mammo.MammoImageWindowSlice;

/**
 * Stateless singleton choosing the window slice type by the mammo capability.
 */
public final class ImageWindowSliceFactory {

	private static final ImageWindowSliceFactory INSTANCE = new ImageWindowSliceFactory();

	private ImageWindowSliceFactory() {
		// constructor is private
	}

	public static ImageWindowSliceFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Get an instance of {@link ImageWindowSlice} or {@link MammoImageWindowSlice} according to the context of the application. (Mammo or not)
	 *
	 * @param imageWindow
	 *            The {@link ImageWindow} containing the slice.
	 *
	 * @return An instance of {@link ImageWindowSlice} or one of its subclasses.
	 */
	public ImageWindowSlice getImageWindowSlice(final ImageWindow imageWindow) {
		// No null check here, unlike the adapter factory; the window is passed on unchanged.
		if (Capabilities.isMammo()) {
			return new MammoImageWindowSlice(imageWindow);
		}
		return new ImageWindowSlice(imageWindow);
	}

}
