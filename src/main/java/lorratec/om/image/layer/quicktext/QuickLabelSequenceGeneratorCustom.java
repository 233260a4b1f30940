/*
 * Asks the user for the label text in an input dialog parented to the current image slice viewer,
 * instead of deriving it from the sequence position. The entered text is returned trimmed when the
 * dialog closes on the first button, and null otherwise.
 */
package lorratec.om.image.layer.quicktext;

import java.awt.Window;

import lorratec.awt.ViewerManager;
import lorratec.util.Language;
import lorratec.util.LorratecInputDialog;

/**
 * Generate {@link ComplexObjectQuickLabel} from a manual entry in a JDialog.
 * 
 */
public class QuickLabelSequenceGeneratorCustom extends QuickLabelSequenceGenerator
{
	private static final String GENERATOR_NAME = Language.translate("Manual"); 
	
	/** 
	 * Constructor
	 */
	public QuickLabelSequenceGeneratorCustom()
	{
		setName(GENERATOR_NAME);
	}
	
	/**
	 * {@inheritDoc}
	 */
	 @Override
	public String getText() 
	{
    	Window window = ViewerManager.getCurrentImageSliceViewer();
    	String txt = null;
    	LorratecInputDialog dialog = new LorratecInputDialog(Language.translate("Text"), Language.translate("Enter the text"), window, null, true);
    	dialog.setIcon(LorratecInputDialog.ICON_QUESTION);
    	dialog.setButtons(Language.translate("OK"), Language.translate("Cancel"));
    	dialog.setVisible(true);

    	// Result 0 is the first button (OK)
    	if (dialog.getResult() == 0) 
    	{
    		// Trimming drops leading and trailing spaces, so an entry of only spaces yields an
    		// empty label rather than null.
    		txt = dialog.getInputText().trim();
    	}
    	
    	// Null here means the user did not confirm with the first button.
    	return txt;
	}
	 
	 @Override
	public QuickLabelSequenceGenerator getCopy() 
	 {
		return new QuickLabelSequenceGeneratorCustom();
	}
	
}
