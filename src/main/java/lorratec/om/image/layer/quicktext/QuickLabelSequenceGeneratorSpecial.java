/*
 * Labels every position with the same single fixed character, whatever the current position is,
 * and names the generator "Special".
 */
package lorratec.om.image.layer.quicktext;

public class QuickLabelSequenceGeneratorSpecial extends QuickLabelSequenceGenerator
{
    /**
     * Built once and shared by every instance.
     */
    private static final String text = String.valueOf('\u2764');

    public QuickLabelSequenceGeneratorSpecial()
    {
        setName("Special"); //$NON-NLS-1$
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public QuickLabelSequenceGenerator getCopy()
    {
        return new QuickLabelSequenceGeneratorSpecial();
    }
}
