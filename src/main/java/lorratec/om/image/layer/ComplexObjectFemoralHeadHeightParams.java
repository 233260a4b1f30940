/*
 * Parameter holder for the femoral head height measure: it adds no state of its own, creates fresh
 * instances of itself, and returns null from its generation, lookup and type methods.
 */
package lorratec.om.image.layer;

public class ComplexObjectFemoralHeadHeightParams extends ComplexObjectParams
{
	private static final long serialVersionUID = 20110601543254L;

	static final String SERIAL_TAG_NAME = "ComplexObjectFemoralHeadHeightParams";

	@Override
	public ComplexObjectParams createNewComplexObjectParams()
	{
		return new ComplexObjectFemoralHeadHeightParams();
	}

	@Override
	public ComplexObject generateNewComplexObject()
	{
		return null;
	}

	@Override
	public ComplexObject getMyComplexObjectFromOIS()
	{
		return null;
	}

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType()
	{
		return null;
	}

	@Override
	public void copySubParams(ComplexObjectParams params)
	{
	}
}
