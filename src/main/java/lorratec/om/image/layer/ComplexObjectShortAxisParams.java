package lorratec.om.image.layer;

import lorratec.util.MathTools;

/**
 * The params are simple, since no further parameters than the two component
 * measures are needed.
 * 
 * 
 */
public class ComplexObjectShortAxisParams extends ComplexObjectParams {

	/**
	 * Both lengths start at zero, so the product and label read zero until measures are set.
	 */
	private double longAxisMeasure = 0;

	private double shortAxisMeasure = 0;

	@Override
	protected ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		// This returns no params type.
		return null;
	}

	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return null;
	}

	@Override
	public ComplexObjectParams createNewComplexObjectParams() {
		return new ComplexObjectShortAxisParams();
	}

	@Override
	public ComplexObject generateNewComplexObject() {
		// Always yields a new empty object, with its mode taken from the manager's current type.
		return new ComplexObjectShortAxis();
	}

	@Override
	public void copySubParams(ComplexObjectParams params) {
		// Nothing at this level
	}

	/**
	 * Method that declare the long axis measured distance- Param method does
	 * not retrieve its value (which is done by the ComplexObject object).
	 * 
	 * @param measure
	 */
	public void setLongAxisMeasure(double measure) {
		this.longAxisMeasure = measure;
	}

	/**
	 * @return the long axis measure in high precision. No limit is fixed to the
	 *         setter.
	 */
	public double getLongAxisMeasure() {
		return this.longAxisMeasure;
	}

	/**
	 * Method that declare the short axis measured distance- Param method does
	 * not retrieve its value (which is done by the ComplexObject object).
	 * 
	 * @param measure
	 */
	public void setShortAxisMeasure(double measure) {
		this.shortAxisMeasure = measure;
	}

	/**
	 * @return the short axis measure in high precision.
	 */
	public double getShortAxisMeasure() {
		return this.shortAxisMeasure;
	}

	/**
	 * @return the product of both axis measures, each limited to one decimal.
	 */
	public double getProductAxisMeasure() {
		// Each axis is rounded to one decimal before multiplying, for example 12.34 by 4.56 gives
		// 12.3 times 4.6, so it matches the shown values.
		return (MathTools.limitDecimalAsDouble(this.shortAxisMeasure, 1) * MathTools
				.limitDecimalAsDouble(this.longAxisMeasure, 1));
	}
}
