package lorratec.om.image.mammo.factory;

import lorratec.generic.Capabilities;
import lorratec.om.image.dicomImage;
import lorratec.om.image.mammo.image.MammoDicomImage;

/**
 * Stateless singleton that picks the image class from the application-wide mammo capability.
 */
public final class DicomImageFactory {

	private static final DicomImageFactory INSTANCE = new DicomImageFactory();

	private DicomImageFactory() {
		// constructor is private
	}

	public static DicomImageFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Get an instance of {@link dicomImage} or {@link MammoDicomImage} according to the context of the application. (Mammo or not)
	 *
	 * @param nx
	 *            The width of the image.
	 * @param ny
	 *            The height of the image.
	 * @param nz
	 *            The depth of the image.
	 *
	 * @return An instance of {@link dicomImage} or one of its subclasses.
	 */
	public dicomImage getDicomImage(final int nx, final int ny, final int nz) {
		// The capability is read on every call, so the type produced follows its current value.
		if (Capabilities.isMammo()) {
			return new MammoDicomImage(nx, ny, nz);
		}
		return new dicomImage(nx, ny, nz);
	}

	/**
	 * Get an instance of {@link dicomImage} or {@link MammoDicomImage} according to the context of the application. (Mammo or not)
	 *
	 * @param nx
	 *            The width of the image.
	 * @param ny
	 *            The height of the image.
	 *
	 * @return An instance of {@link dicomImage} or one of its subclasses.
	 */
	public dicomImage getDicomImage(final int nx, final int ny) {
		// Same choice as the three-dimension overload, for a two-dimension image.
		if (Capabilities.isMammo()) {
			return new MammoDicomImage(nx, ny);
		}
		return new dicomImage(nx, ny);
	}

}
