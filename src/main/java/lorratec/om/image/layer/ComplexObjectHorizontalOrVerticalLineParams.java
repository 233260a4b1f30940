/*
 * Parameter type for the horizontal-or-vertical line object. It adds no fields to the line
 * parameters. It only provides a constant name and a factory for fresh instances of itself.
 */
package lorratec.om.image.layer;

/**
 * Define parameters for a ComplexObjectHorizontalOrVerticalLine.
 * @see ComplexObjectHorizontalOrVerticalLine
 */
public class ComplexObjectHorizontalOrVerticalLineParams extends ComplexObjectLineParams
{
	/*************************************************************************************************************/
	/**
	 * Declaration
	 */

	/**
	 * Version UID : YYYYMMJJHHMMSS
	 */
	private static final long serialVersionUID = 20150203141039L;


	static final String SERIAL_TAG_NAME = "ComplexObjectHorizontalOrVerticalLineParams";
	
	/*************************************************************************************************************/
	/**
	 * Logics
	 */
	
	public ComplexObjectHorizontalOrVerticalLineParams() {

	}
	
	/**
	 * Returns the subtype rather than a base type, so callers get a new parameters object of this
	 * exact class.
	 */
	public ComplexObjectHorizontalOrVerticalLineParams createNewComplexObjectParams()
	{
		return new ComplexObjectHorizontalOrVerticalLineParams();
	}
}
