/*
 * Parameter type for the label-text object; ComplexObjectLabelText.setParams accepts only this
 * type. createNewComplexObjectParams returns a fresh instance, and the class holds no fields of
 * its own, so copySubParams copies nothing.
 */
package lorratec.om.image.layer;

/**
 * Define parameters for a ComplexObjectLabelText.
 * @see ComplexObjectLabelText
 */
public class ComplexObjectLabelTextParams extends ComplexObjectParams
{
	/*************************************************************************************************************/
	/**
	 * Declaration
	 */

	/**
	 * Version UID : YYYYMMJJHHMMSS
	 */
	private static final long serialVersionUID = 20100401140914L;


	static final String SERIAL_TAG_NAME = "ComplexObjectLabelTextParams";
	
	/*************************************************************************************************************/
	/**
	 * Logics
	 */
	
	public ComplexObjectLabelTextParams() {

	}
	
	public ComplexObjectParams createNewComplexObjectParams()
	{
		return new ComplexObjectLabelTextParams();
	}

	@Override
	public void copySubParams(ComplexObjectParams params) {
		
	}

	@Override
	public ComplexObject generateNewComplexObject() {
		return null ;
	}

	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return null ;
	}

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		return null ;
	}
}
