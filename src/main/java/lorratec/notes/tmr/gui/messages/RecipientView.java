/*
 * Draws a rounded pill that shows a recipient's name, with a remove button that appears on hover
 * when removal is allowed. Its background colour follows the selection flag. Both colours come
 * from UIManager once, with fallbacks. The name label and the button forward their mouse events to
 * the pill, so the hover handling sees them too. Removal is handed to the RecipientsManager.
 */
package lorratec.notes.tmr.gui.messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.LightActionButton;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.Language;

public class RecipientView extends JPanel
{

// Static Attributes
// ///////////////////////////////////////////////////////////////////////////

	private static Color										BACKGROUND_COLOR;
	private static Color										SELECTED_BACKGROUND_COLOR;

// Attributes
// ///////////////////////////////////////////////////////////////////////////

	/** Recipient displayed by this component. */
	private UserInstance										recipient;

	/** Recipients manager, able to remove a recipient. */
	private RecipientsManager									recipientsManager;

	/**
	 * Together with a non-null manager, this gates both showing the remove button and performing
	 * the removal.
	 */
	private boolean												isManageable				= true;
	/**
	 * Read by getBackground at each paint.
	 */
	private boolean												isSelected					= false;
	private LightActionButton									removeButton;

// Static Constructor
// ///////////////////////////////////////////////////////////////////////////

	// Initialize static data
	static
	{
		// UI defaults are read once at class load. A missing key falls back to dark gray, or to
		// black for the selected colour.
		BACKGROUND_COLOR = UIManager.getColor("Lorratec.messages.recipient.background");
		SELECTED_BACKGROUND_COLOR = UIManager.getColor("Lorratec.messages.recipient.background.selected");

		if (BACKGROUND_COLOR == null)
		{

			BACKGROUND_COLOR = Color.DARK_GRAY;
		}

		if (SELECTED_BACKGROUND_COLOR == null)
		{
			SELECTED_BACKGROUND_COLOR = Color.BLACK;
		}
	}
	// Dynamic constructor
// ///////////////////////////////////////////////////////////////////////////

	public RecipientView(UserInstance recipient, RecipientsManager recipientsManager)
	{
		super();
		this.recipient = recipient;
		this.recipientsManager = recipientsManager;
		buildGUI();
	}

// Private Methods
// ///////////////////////////////////////////////////////////////////////////

	private void buildGUI()
	{
		setLayout(new GridBagLayout());
		// Not opaque, so Swing skips the rectangular fill and the rounded shape drawn in
		// paintComponent is the only background.
		setOpaque(false);
		setBackground(BACKGROUND_COLOR);

		// One instance forwards events from the children to this panel.
		MouseAdapter forwardMouseAdapter = new ForwardMousAdapter();

		// Fill name

		JLabel name = new JLabel();
		name.setText(recipient.getName());
		// The tooltip reads as "name <login>".
		name.setToolTipText(recipient.getName() + " <" + recipient.getLogin() + ">");
		name.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("patient-preset_16.png", 16));
		name.setVerticalAlignment(SwingConstants.CENTER);
		name.setFont(name.getFont().deriveFont(Font.BOLD));
		name.setIconTextGap(5);

		name.addMouseListener(forwardMouseAdapter);

		GBC gbc = new GBC(0, 0).setWeight(1, 1).setFill(GridBagConstraints.HORIZONTAL).setAnchor(GridBagConstraints.CENTER).setInsets(3, 3, 3, 3);
		add(name, gbc);

		// Remove button

		JPanel buttonPanel = new JPanel();
		// The slot is fixed at 16x16, so showing or hiding the button never changes the layout.
		buttonPanel.setPreferredSize(new Dimension(16, 16));
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

		removeButton = new LightActionButton(new RemoveRecipientAction(), new Dimension(16, 16));
		// Hidden until the pointer enters and the remove action is enabled.
		removeButton.setVisible(false);

		removeButton.addMouseListener(forwardMouseAdapter);

		gbc = new GBC(1, 0).setWeight(0, 1).setFill(GridBagConstraints.HORIZONTAL).setAnchor(GridBagConstraints.CENTER).setInsets(3, 0, 3, 3);
		buttonPanel.add(removeButton);

		add(buttonPanel, gbc);

		addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseEntered(MouseEvent e)
			{
				manageRemoveButton(true);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				manageRemoveButton(false);
			}
		});
	}

// Inherited methods
// ///////////////////////////////////////////////////////////////////////////

	@Override
	public Color getBackground()
	{
		// Overridden so that everything reading the background follows the selection state.
		return isSelected ? SELECTED_BACKGROUND_COLOR : BACKGROUND_COLOR;
	}

	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setColor(getBackground());
		// Width and height are reduced by one so the antialiased edge stays inside the bounds. The
		// corner arc is 10 pixels.
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);

		// The custom fill comes first, so the default painting and the children draw over it.
		super.paintComponent(g);
	}

// Public Methods
// ///////////////////////////////////////////////////////////////////////////

	public boolean isManageable()
	{
		return isManageable;
	}

	public void setManageable(boolean manageable)
	{
		this.isManageable = manageable;
	}

	public boolean isSelected()
	{
		return isSelected;
	}


	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}

// Private Methods and Classes
// ///////////////////////////////////////////////////////////////////////////

	private void manageRemoveButton(boolean display)
	{
		// The button stays hidden when the action is disabled, meaning the view is not manageable
		// or there is no manager.
		if (removeButton.isActionEnabled())
		{
			removeButton.setVisible(display);
		}
	}

	/** Remove recipient action. */
	private class RemoveRecipientAction extends Action
	{

	// Constructor

		public RemoveRecipientAction()
		{
			super("RemoveRecipientAction", Language.translate("Remove this recipient"), "cancel_16.png");
		}

	// Inherited methods

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The check is repeated at trigger time, since manageability can change after the
			// button was shown.
			if (isActionEnabled())
			{
				recipientsManager.removeRecipient(recipient);
			}
		}

		@Override
		public boolean isActionEnabled()
		{
			return isManageable && recipientsManager != null;
		}
	}

	private class ForwardMousAdapter extends MouseAdapter
	{

		@Override
		public void mouseEntered(MouseEvent e)
		{
			// Entering a child makes the panel receive mouseExited. Re-dispatching the child's
			// events to the panel lets its hover listener show the button again.
			dispatchEvent(e);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			dispatchEvent(e);
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			dispatchEvent(e);
		}
	}

}
