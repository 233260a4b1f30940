package lorratec.awt.actions;

/**
 * Actions implementing this interface can add specific labels for 
 * sub menu items, add a separator before or after it, in a ActionGroup.
 */
public interface ActionGroupItem
{
	/**
	 * @return The label of the sub menu item, or null to keep the default one
	 */
	public String getSubmenuItemName();
	
	/**
	 * true if a line separator should be added just
	 * before this item
	 */
	public boolean addSeparatorBefore();
	
	/**
	 * true if a line separator should be added just
	 * after this item
	 */
	public boolean addSeparatorAfter();

}
