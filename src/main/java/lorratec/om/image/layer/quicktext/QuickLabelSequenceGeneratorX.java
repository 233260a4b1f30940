/*
 * Labels every position with a plus sign, which also serves as the generator's name. It returns no
 * entries for the popup menu's position selection.
 */
package lorratec.om.image.layer.quicktext;

import java.util.ArrayList;
import java.util.List;

public class QuickLabelSequenceGeneratorX extends QuickLabelSequenceGenerator
{
    private static final String text = "+"; //$NON-NLS-1$

    public QuickLabelSequenceGeneratorX()
    {
        setName(text);
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public QuickLabelSequenceGenerator getCopy()
    {
        return new QuickLabelSequenceGeneratorX();
    }

    @Override
    public List<QuickLabelSequencePopupMenuSelectionInformation> getVisibleRangeSelection(int range)
    {
        // The list is always empty, whatever range is asked for.
        return new ArrayList<QuickLabelSequencePopupMenuSelectionInformation>();
    }
}
