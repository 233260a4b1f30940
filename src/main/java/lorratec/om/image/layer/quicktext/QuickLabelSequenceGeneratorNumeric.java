/*
 * Labels each position with its one-based number, so position 0 gives "1" and position 4 gives
 * "5".
 */
package lorratec.om.image.layer.quicktext;

/**
 * Generate {@link ComplexObjectQuickLabel} from a numeric list.
 * 
 */
public class QuickLabelSequenceGeneratorNumeric extends QuickLabelSequenceGenerator
{
	/** 
	 * Constructor
	 */
	public QuickLabelSequenceGeneratorNumeric()
	{
		setName("123"); //$NON-NLS-1$
	}
	
	@Override
	public String getText() 
	{
		return Integer.toString(getCurrentPosition()+1);
	}
	
	@Override
	public QuickLabelSequenceGenerator getCopy() 
	{
		// The copy is built through the constructor, so it carries only the "123" name.
		return new QuickLabelSequenceGeneratorNumeric();
	}
}
