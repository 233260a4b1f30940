package lorratec.om.image.layer;

/**
 * Params containing all the information needed for a ComplexObjectSDNR to do its job.<br/>
 * Nothing for now.
 */
public class ComplexObjectSDNRParams extends ComplexObjectParams {

	/**
	 * The unique serial ID
	 */
	private static final long serialVersionUID = 20100401142633L;
	
	/**
	 * The serial tag name
	 */
	final static String SERIAL_TAG_NAME = "ComplexObjectSDNRParams";	
	
	// ---------------------------------
	// Implementation of abstract classes to suit this params
	// ---------------------------------
	
	@Override
	public ComplexObject generateNewComplexObject() {
		// Returns null, so callers cannot rebuild the object from these params.
		return null;
	}

	@Override
	public ComplexObjectParams createNewComplexObjectParams() {
		// Creates a fresh, empty instance of this params type.
		return new ComplexObjectSDNRParams();
	}

	@Override
	public void copySubParams(ComplexObjectParams params) {	}

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		// Returns null; there is no params type for this class.
		return null;
	}

	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return null;
	}

}
