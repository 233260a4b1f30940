package lorratec.awt.actions;

public interface AbstractActionButton extends ActionComponent
{
    /**
     * Whether or not this button can be configured.
     */
    public boolean isConfigurable();
    /**
     * Lets a caller mark the button as configurable or not; an ActionButton starts as
     * configurable.
     */
    public void setConfigurable(boolean configurable);
	
	/**
	 * Called when the button needs to refresh its icon.
	 */
	public void refreshIcon();
}
