/*
 * Produces labels by cycling through the text list of a custom preset, and takes the preset's
 * name, font size factor, font color and cursor truncation length when constructed. The current
 * position picks a text modulo the list size, and an empty list yields "-". For the popup menu it
 * lists each preset text with its position, moving the current position while it walks and
 * restoring it afterwards.
 */
package lorratec.om.image.layer.quicktext;

import java.util.ArrayList;
import java.util.List;

/**
 * Generate {@link ComplexObjectQuickLabel} from a list of String defined in a custom
 * sequence preset.
 */
public class QuickLabelSequenceGeneratorPreset extends QuickLabelSequenceGenerator
{
	private CustomSequenceGeneratorPreset preset;
	
	/**
	 * Constructor
	 * @param preset preset used to generate label sequence
	 */
	public QuickLabelSequenceGeneratorPreset(CustomSequenceGeneratorPreset preset)
	{
		this.preset = preset;
		
		// With a null preset, the name and font settings are left as the base class holds them.
		if (preset != null)
		{
			setName(preset.getGeneratorName());
			setFontSizeFactor(preset.getFontSizeFactor());
			setFontColor(preset.getFontColor());
			setCursorTruncatedTextLength(preset.getCursorTruncatedTextLength());
		}
	}
	
	@Override
    public String getText() 
    {
    	List<String> texts = preset.getTexts();
    	String txt = "-"; //$NON-NLS-1$
    	
    	if (!texts.isEmpty()) 
    	{
    		// With three texts, position 4 gives index 1, so labels repeat the list in order.
    		txt = texts.get(getCurrentPosition() % texts.size());
    	}
		
		return txt;
    }
    
    @Override
    public List<QuickLabelSequencePopupMenuSelectionInformation> getVisibleRangeSelection(int range)
    {
    	List<QuickLabelSequencePopupMenuSelectionInformation> firstElements = new ArrayList<QuickLabelSequencePopupMenuSelectionInformation>();
    	
    	int initialPosition = getCurrentPosition();
        
        // Starting at zero lets getText return each text in list order; the loop adds one entry
        // per text.
        setCurrentPosition(0);
        
        while (getCurrentPosition() < preset.getTexts().size())
        {
        	// Only the entry equal to the position held before the walk is flagged as current;
        	// with three texts and a saved position of 4, no entry is flagged.
        	firstElements.add(new QuickLabelSequencePopupMenuSelectionInformation(getText(), getCurrentPosition(), initialPosition == getCurrentPosition()));
        	incrementCurrentPosition();
        }
        
        // Set again the position to its initial position
        setCurrentPosition(initialPosition);
        
        return firstElements;
    }
    
    @Override
    public QuickLabelSequenceGenerator getCopy() 
    {
    	// The copy refers to the same preset object, so it reads the same texts and settings.
    	return new QuickLabelSequenceGeneratorPreset(preset);
    }
}
