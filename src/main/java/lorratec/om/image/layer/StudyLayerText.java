package lorratec.om.image.layer;

/**
 * This is the layer that is used for texts (like patient plans).
 *
 */
public abstract class StudyLayerText extends StudyLayer
{
	public StudyLayerText(StudyLayerList ll, String name)
	{
		super(ll, name);
	}

	@Override
	StudyLayer copy(StudyLayerList ll)
	{
		// Text layers give no copy, so a caller must handle null.
		return null;
	}
}
