package lorratec.om.image.layer.quicktext;

/**
 * Class used to define information needed by the generator popup menu to select a given
 * sequence number. Basically, this class tells the popup menu if the sequence is possible to be
 * selected (allow display only in a certain range) and which text will be displayed in the cursor.
 */
public class QuickLabelSequencePopupMenuSelectionInformation
{
	private String text;
	private int position;
	/**
	 * True when this entry is the position the generator was at when the list was built.
	 */
	private boolean currentItem;
	
	/**
	 * Constructor
	 * 
	 * @param text The text displayed in the menu and in the cursor
	 * @param position The selected sequence
	 * @param currentItem True if the selectable sequence is the current use sequence
	 */
	public QuickLabelSequencePopupMenuSelectionInformation(String text, int position, boolean currentItem)
	{
		this.text = text;
		this.position = position;
		this.currentItem = currentItem;
	}

	public String getText()
	{
		return text;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public boolean isCurrentItem()
	{
		return currentItem;
	}
}
