package lorratec.om.image.mammo.factory;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowComponentAdapter;
import lorratec.om.image.mammo.adapter.MammoImageWindowComponentAdapter;

/**
 *
 *  Factory creating ImageWindowComponentAdapter
 */
public final class ImageWindowComponentAdapterFactory {

	private static final ImageWindowComponentAdapterFactory INSTANCE = new ImageWindowComponentAdapterFactory();

	private ImageWindowComponentAdapterFactory() {
		// constructor is private
	}

	public static ImageWindowComponentAdapterFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns an instance of ImageWindowComponentAdapter according to the context of the application: mammo =
	 * MammoImageWindowComponentAdapter, otherwise = ImageWindowComponentAdapter
	 *
	 * @param imageWindow
	 * @return ImageWindowComponentAdapter
	 */
	public ImageWindowComponentAdapter getImageWindowComponentAdapter(final ImageWindow imageWindow) {

		// Checked before the capability, so a null window fails the same way in both contexts.
		if (imageWindow == null) {
			throw new IllegalArgumentException("Parameter imageWindow cannot be null");
		}

		// Returns a new adapter on each call; nothing is cached per window.
		if (Capabilities.isMammo()) {
			return new MammoImageWindowComponentAdapter(imageWindow);
		}

		return new ImageWindowComponentAdapter(imageWindow);
	}
}
