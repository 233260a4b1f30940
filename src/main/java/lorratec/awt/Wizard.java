package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import lorratec.util.Language;

/**
 * A modal dialog leading the user through pages ({@link WizardPanelDescriptor}) with Back, Next,
 * Finish and Cancel buttons. {@link #showModalDialog()} tells how it was closed.
 */
public class Wizard
{
	/** The wizard was closed with Finish. */
	public static final int FINISH_RETURN_CODE = 0;
	/** The wizard was cancelled or its window closed. */
	public static final int CANCEL_RETURN_CODE = 1;

	private final JDialog dialog;
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);
	private final JButton backButton = new JButton("< " + Language.translate("Back"));
	private final JButton nextButton = new JButton(Language.translate("Next") + " >");
	private final JButton finishButton = new JButton(Language.translate("Finish"));
	private final JButton cancelButton = new JButton(Language.translate("Cancel"));

	private final Map<Object, WizardPanelDescriptor> panels = new HashMap<Object, WizardPanelDescriptor>();
	private WizardPanelDescriptor current;
	private boolean nextAllowed = true;
	/**
	 * Anything but Finish counts as cancel, including closing the window.
	 */
	private int returnCode = CANCEL_RETURN_CODE;

	/**
	 * @param owner the owner of the dialog, may be null
	 */
	public Wizard(Frame owner)
	{
		dialog = new JDialog(owner, true);
		// The close box is routed through the listener below, so it sets the return code like
		// Cancel does.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close(CANCEL_RETURN_CODE);
			}
		});

		backButton.addActionListener(e -> {
			// Back and Next do nothing when there is no page or the page names no neighbour.
			Object back = current == null ? null : current.getBackPanelDescriptor();
			if (back != null)
			{
				setCurrentPanel(back);
			}
		});
		nextButton.addActionListener(e -> {
			Object next = current == null ? null : current.getNextPanelDescriptor();
			if (next != null)
			{
				setCurrentPanel(next);
			}
		});
		finishButton.addActionListener(e -> {
			if (current != null)
			{
				// Finish lets the last page run its hide hook before closing. Cancel does not.
				current.aboutToHidePanel();
			}
			close(FINISH_RETURN_CODE);
		});
		cancelButton.addActionListener(e -> close(CANCEL_RETURN_CODE));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(backButton);
		buttons.add(nextButton);
		buttons.add(finishButton);
		buttons.add(cancelButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(new JSeparator(), BorderLayout.NORTH);
		south.add(buttons, BorderLayout.CENTER);

		cardPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(cardPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(south, BorderLayout.SOUTH);
	}

	/**
	 * @return the dialog of the wizard
	 */
	public JDialog getDialog()
	{
		return dialog;
	}

	/**
	 * Adds a page.
	 *
	 * @param id the identifier of the page, used by the pages to name the pages around them
	 * @param panel the page
	 */
	public void registerWizardPanel(Object id, WizardPanelDescriptor panel)
	{
		panels.put(id, panel);
		panel.setWizard(this);
		// The card is named by id.toString() while the map uses equals, so ids must also differ in
		// their string form.
		cardPanel.add(panel.getPanelComponent(), id.toString());
	}

	/**
	 * Shows a page.
	 *
	 * @param id the identifier of the page
	 * @throws IllegalArgumentException if no page has the identifier
	 */
	public void setCurrentPanel(Object id)
	{
		WizardPanelDescriptor next = panels.get(id);
		if (next == null)
		{
			throw new IllegalArgumentException("No wizard panel '" + id + "'");
		}
		if (current != null)
		{
			// The old page's hide hook always runs before any hook of the new page.
			current.aboutToHidePanel();
		}
		current = next;
		// Reset before the new page's hooks, so a page may forbid Next in aboutToDisplayPanel and
		// a previous page's refusal does not carry over.
		nextAllowed = true;
		nextButton.setToolTipText(null);
		current.aboutToDisplayPanel();
		cards.show(cardPanel, id.toString());
		// The buttons are set after aboutToDisplayPanel, and displayingPanel runs once the card is
		// visible.
		updateButtons();
		current.displayingPanel();
	}

	/**
	 * @return the page shown
	 */
	public WizardPanelDescriptor getCurrentPanel()
	{
		return current;
	}

	/**
	 * Lets the shown page allow or forbid going to the next page.
	 */
	public void setNextButtonEnabled(boolean enabled)
	{
		nextAllowed = enabled;
		updateButtons();
	}

	/**
	 * Sets the tooltip of the Next button, for instance to tell why it is disabled.
	 */
	public void setNextButtonTooltip(String tooltip)
	{
		nextButton.setToolTipText(tooltip);
	}

	/**
	 * The next updateButtons overwrites this, on a page change or on setNextButtonEnabled.
	 */
	public void setBackButtonEnabled(boolean enabled)
	{
		backButton.setEnabled(enabled);
	}

	private void updateButtons()
	{
		if (current == null)
		{
			return;
		}
		backButton.setEnabled(current.getBackPanelDescriptor() != null);
		nextButton.setEnabled(nextAllowed && current.getNextPanelDescriptor() != null);
		// Finish is blocked too while the page forbids going on.
		finishButton.setEnabled(nextAllowed && current.isFinishEnabled());
	}

	/**
	 * Shows the wizard and waits until it is closed.
	 *
	 * @return {@link #FINISH_RETURN_CODE} or {@link #CANCEL_RETURN_CODE}
	 */
	public int showModalDialog()
	{
		// This reset means a reused wizard does not report an earlier Finish.
		returnCode = CANCEL_RETURN_CODE;
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		// The dialog is modal, so this call blocks until close disposes the dialog.
		dialog.setVisible(true);
		return returnCode;
	}

	private void close(int code)
	{
		// Set before dispose, so showModalDialog reads it once setVisible returns.
		returnCode = code;
		dialog.dispose();
	}
}
