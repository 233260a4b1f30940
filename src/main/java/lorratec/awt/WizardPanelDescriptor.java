package lorratec.awt;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JButton;

import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * One page of a {@link Wizard}: its identifier, its component, the identifiers of the pages
 * before and after it, and the hooks called when it is shown and hidden.
 */
public abstract class WizardPanelDescriptor
{
	private Object identifier;
	private Component component;
	private Wizard wizard;

	/**
	 * Identifier and component must then be set through the setters; registration adds the
	 * component to the card panel.
	 */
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

	/**
	 * Package-private so that only Wizard.registerWizardPanel sets it.
	 */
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

	/**
	 * Builds a small "?" button telling, in its tooltip and in a dialog when clicked, the help
	 * text of an entry of the page.
	 *
	 * @param helpId the key of the help text, translated through {@link Language}
	 * @return the button
	 */
	protected JButton buildHelpButton(final String helpId)
	{
		// Translated once, so the tooltip and the dialog show the same text.
		final String text = Language.translate(helpId);
		JButton button = new JButton("?");
		// Narrow margins keep the "?" button small beside its entry.
		button.setMargin(new Insets(0, 4, 0, 4));
		button.setToolTipText(text);
		// The help dialog is placed relative to the page component.
		button.addActionListener(e -> LorratecDialog.dialog(Language.translate("Help"), text, Language.translate("OK"), null, getPanelComponent(), LorratecDialog.ICON_INFORMATION));
		return button;
	}
}
