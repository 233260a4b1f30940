/*
 * Holds the parameters of the two-line ratio object, and it has no instance fields of its own.
 * createNewComplexObjectParams returns a fresh instance. getType, generateNewComplexObject and
 * getMyComplexObjectFromOIS each return null. copySubParams copies nothing because there are no
 * fields to copy.
 */
package lorratec.om.image.layer;

public class ComplexObjectRatioDistancesParams extends ComplexObjectParams {

	private static final long serialVersionUID = 20100401142115L;
	/**
	 * Package-private tag naming this params class.
	 */
	static final String SERIAL_TAG_NAME = "ComplexObjectRatioDistancesParams";

	/**
	 * @see lorratec.om.image.layer.ComplexObjectParams#getType()
	 */
	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		return null;
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObjectParams#createNewComplexObjectParams()
	 */
	@Override
	public ComplexObjectParams createNewComplexObjectParams() {
		return new ComplexObjectRatioDistancesParams();
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObjectParams#copySubParams(lorratec.om.image.layer.ComplexObjectParams)
	 */
	@Override
	public void copySubParams(ComplexObjectParams params) {

	}

	/**
	 * @see lorratec.om.image.layer.ComplexObjectParams#generateNewComplexObject()
	 */
	@Override
	public ComplexObject generateNewComplexObject() {
		return null;
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObjectParams#getMyComplexObjectFromOIS()
	 */
	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return null;
	}

}
