package lorratec.awt;

import java.awt.Component;

/**
 * One page of a {@link Wizard}: its identifier, its component, the identifiers of the pages
 * before and after it, and the hooks called when it is shown and hidden.
 */
public abstract class WizardPanelDescriptor
{
	private Object identifier;
	private Component component;
	private Wizard wizard;

	public WizardPanelDescriptor()
	{
	}

	/**
	 * @param identifier the identifier of the page
	 * @param component the component of the page
	 */
	public WizardPanelDescriptor(Object identifier, Component component)
	{
		this.identifier = identifier;
		this.component = component;
	}

	public final Object getPanelDescriptorIdentifier()
	{
		return identifier;
	}

	public final void setPanelDescriptorIdentifier(Object identifier)
	{
		this.identifier = identifier;
	}

	public final Component getPanelComponent()
	{
		return component;
	}

	public final void setPanelComponent(Component component)
	{
		this.component = component;
	}

	/**
	 * @return the wizard showing the page, null until the page is registered
	 */
	public final Wizard getWizard()
	{
		return wizard;
	}

	final void setWizard(Wizard wizard)
	{
		this.wizard = wizard;
	}

	/**
	 * @return the identifier of the next page, null on the last page
	 */
	public abstract Object getNextPanelDescriptor();

	/**
	 * @return the identifier of the previous page, null on the first page
	 */
	public abstract Object getBackPanelDescriptor();

	/**
	 * Called before the page is shown.
	 */
	public abstract void aboutToDisplayPanel();

	/**
	 * Called once the page is shown.
	 */
	public abstract void displayingPanel();

	/**
	 * Called before the page is left.
	 */
	public abstract void aboutToHidePanel();

	/**
	 * @return whether the wizard may be finished from this page
	 */
	public abstract boolean isFinishEnabled();
}
