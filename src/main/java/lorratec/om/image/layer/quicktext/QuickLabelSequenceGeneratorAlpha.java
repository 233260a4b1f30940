package lorratec.om.image.layer.quicktext;

/**
 * Generate {@link ComplexObjectQuickLabel} from the alphabet: A, B, ... Z, then AA, AB, ... as
 * in spreadsheet columns.
 * 
 */
public class QuickLabelSequenceGeneratorAlpha extends QuickLabelSequenceGenerator
{
	/** 
	 * Constructor
	 */
	public QuickLabelSequenceGeneratorAlpha()
	{
		setName("ABC"); //$NON-NLS-1$
	}
	
	@Override
	public String getText() 
	{
		// Positions are zero-based: 0 yields "A", 25 "Z", 26 "AA", 27 "AB".
		StringBuilder txt = new StringBuilder();
		int n = getCurrentPosition() + 1;
		while (n > 0)
		{
			// Each letter is a digit 1 to 26, hence the decrement. Position 26 gives n = 27, then
			// 'A' with n = 1, then 'A' again: "AA".
			n--;
			txt.insert(0, (char) ('A' + n % 26));
			n /= 26;
		}
		return txt.toString();
	}
	
	@Override
	public QuickLabelSequenceGenerator getCopy() 
	{
		return new QuickLabelSequenceGeneratorAlpha();
	}
}
