package lorratec.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The standard message dialog: an icon, a text and a row of buttons. {@link #getResult()} gives
 * the index of the button pressed (-1 when the dialog was closed without a button).
 */
public class LorratecDialogCommon extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * These are the values getIconImage knows; any other value shows no icon, and ICON_LORRATEC
	 * shows the information icon.
	 */
	public static final int ICON_NONE = 0;
	public static final int ICON_ERROR = 16;
	public static final int ICON_QUESTION = 32;
	public static final int ICON_WARNING = 48;
	public static final int ICON_INFORMATION = 64;
	public static final int ICON_LORRATEC = 128;

	/** The panel holding the text; subclasses add their fields to it. */
	protected final JPanel centralPanel = new JPanel(new BorderLayout(10, 10));

	/** Index of the button pressed, -1 if none. */
	protected int theResult = -1;

	/** Index of the button pressed by the Enter key. */
	protected int theDefaultButton = 0;

	private String text;
	private Rectangle ownerBounds = null;
	private int icon = ICON_NONE;
	private List<String> buttons = new ArrayList<String>();
	private boolean forced = false;
	private boolean built = false;
	private JButton defaultButton = null;

	public LorratecDialogCommon(String title, String text, Frame frame, boolean modal) {
		super(frame, title, modal);
		this.text = text;
		init();
	}

	public LorratecDialogCommon(String title, String text, Window frame, Dialog.ModalityType modalityType) {
		super(frame, title, modalityType);
		this.text = text;
		init();
	}

	private void init() {
		// The close box only fires windowClosing, so the listener below decides whether closing is
		// allowed.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// A forced dialog ignores the close box entirely, so only a button can end it.
				if (!forced) {
					// This is set before dispose so that a modal caller waiting in setVisible
					// reads -1 once it returns.
					theResult = -1;
					dispose();
				}
			}
		});
	}

	// ------------------------------------------------------------------ settings

	/**
	 * @param icon one of the ICON_ constants
	 */
	public void setIcon(int icon) {
		this.icon = icon;
	}

	/**
	 * Sets a single button.
	 */
	public void setButton(String button) {
		setButtons(button);
	}

	/**
	 * Null names are dropped, so the result index counts only the buttons kept: with ("A", null,
	 * "C"), pressing C gives 1.
	 */
	public void setButtons(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			if (name != null) {
				list.add(name);
			}
		}
		// This replaces the earlier buttons; it does not append to them.
		buttons = list;
	}

	public void setButtons(List<String> names) {
		setButtons(names.toArray(new String[names.size()]));
	}

	/**
	 * Adds a line to the text of the dialog (before it is shown).
	 */
	public void addTextLine(String line) {
		// Starting from null, "a" then "b" give "a\nb". It has effect only before the first show,
		// since the text is read once when the content is built.
		text = (text == null) ? line : text + "\n" + line;
	}

	/**
	 * @param bounds the bounds (on screen) over which the dialog is centered, instead of its owner
	 */
	public void setOwnerBounds(Rectangle bounds) {
		ownerBounds = bounds;
	}

	/**
	 * @param index the index of the button pressed by the Enter key
	 */
	public void setDefaultButton(int index) {
		// An index with no matching button leaves no default button and no focus component.
		theDefaultButton = index;
	}

	/**
	 * @param forced true when the dialog cannot be closed without pressing a button
	 */
	public void setForced(boolean forced) {
		this.forced = forced;
	}

	/**
	 * @return the index of the button pressed, -1 if none
	 */
	public int getResult() {
		return theResult;
	}

	// ------------------------------------------------------------------ building

	/**
	 * Builds the content: icon, text in the central panel, buttons. Called once, when the dialog
	 * is first shown, unless the dialog was already filled.
	 */
	protected void buildTheGUI() {
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		Icon iconImage = getIconImage(icon);
		if (iconImage != null) {
			content.add(new JLabel(iconImage), BorderLayout.WEST);
		}
		if (text != null) {
			JTextArea area = new JTextArea(text);
			area.setEditable(false);
			area.setOpaque(false);
			area.setFont(UIManager.getFont("Label.font"));
			centralPanel.add(area, BorderLayout.CENTER);
		}
		content.add(centralPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// With no buttons a translated OK is added, so even a forced dialog can always be closed.
		if (buttons.isEmpty()) {
			buttons.add(Language.translate("OK"));
		}
		for (int i = 0; i < buttons.size(); i++) {
			final int index = i;
			JButton button = new JButton(buttons.get(i));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The result is stored before dispose, which is what ends a modal setVisible
					// and lets the caller read it.
					theResult = index;
					dispose();
				}
			});
			buttonPanel.add(button);
			if (i == theDefaultButton) {
				defaultButton = button;
				getRootPane().setDefaultButton(button);
			}
		}
		// Runs after the loop so that every button is measured together.
		AbstractDialogCommon.equalizeButtonSizes(buttonPanel);
		content.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(content);
	}

	/**
	 * @return the component that gets the focus when the dialog is shown
	 */
	protected Component getDefaultFocusComponent() {
		return defaultButton;
	}

	private static Icon getIconImage(int icon) {
		switch (icon) {
		case ICON_ERROR:
			return UIManager.getIcon("OptionPane.errorIcon");
		case ICON_QUESTION:
			return UIManager.getIcon("OptionPane.questionIcon");
		case ICON_WARNING:
			return UIManager.getIcon("OptionPane.warningIcon");
		case ICON_INFORMATION:
		case ICON_LORRATEC:
			return UIManager.getIcon("OptionPane.informationIcon");
		default:
			return null;
		}
	}

	/**
	 * Shows or hides the dialog in the calling thread; the content is built on first show.
	 */
	public void setVisibleNow(boolean visible) {
		if (visible) {
			// The flag is set first, so the content is built and packed only once. Later shows
			// keep their size but are placed again.
			if (!built) {
				built = true;
				// a subclass that filled the dialog itself keeps its own content
				if (getContentPane().getComponentCount() == 0) {
					buildTheGUI();
				}
				pack();
			}
			if (ownerBounds != null) {
				AbstractDialogCommon.positionRelativeCenteredToBounds(this, ownerBounds);
			} else {
				AbstractDialogCommon.positionRelativeToOwner(this, getOwner());
			}
			final Component focus = getDefaultFocusComponent();
			if (focus != null) {
				// Queued before the blocking modal show below, so it runs after the window is
				// realized. A direct request would come too early.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						focus.requestFocusInWindow();
					}
				});
			}
		}
		// For a modal dialog this blocks until a button or the close box disposes it.
		super.setVisible(visible);
	}

	@Override
	public void setVisible(boolean visible) {
		// Routed through setVisibleNow so that a plain setVisible(true) also builds, packs and
		// positions the dialog.
		setVisibleNow(visible);
	}

	// ------------------------------------------------------------------ standard dialogs

	/**
	 * Shows a modal dialog with up to two buttons (a null button is left out).
	 *
	 * @return the index of the button pressed, -1 if none or when there is no screen
	 */
	public static int dialog(String title, String text, String button1, String button2, Component owner, int icon) {
		// A null button2 gives a single button whose index is 0.
		return show(title, text, owner, icon, false, false, button1, button2);
	}

	/**
	 * Shows a modal dialog with up to three buttons (a null button is left out).
	 *
	 * @return the index of the button pressed, -1 if none or when there is no screen
	 */
	public static int dialog(String title, String text, String button1, String button2, String button3, Component owner, int icon) {
		return show(title, text, owner, icon, false, false, button1, button2, button3);
	}

	/**
	 * Shows a modal dialog that can only be closed by one of its buttons.
	 *
	 * @return the index of the button pressed, -1 when there is no screen
	 */
	public static int forceDialog(String title, String text, String button1, String button2, Component owner, int icon) {
		return show(title, text, owner, icon, true, false, button1, button2);
	}

	/**
	 * Shows a modal dialog with up to three buttons that can only be closed by one of them.
	 *
	 * @return the index of the button pressed, -1 when there is no screen
	 */
	public static int forceDialog(String title, String text, String button1, String button2, String button3, Component owner, int icon) {
		return show(title, text, owner, icon, true, false, button1, button2, button3);
	}

	/**
	 * Shows a message with an OK button and waits until it is closed.
	 */
	public static void okDialog(String title, String text, Component owner, int icon) {
		okDialog(title, text, owner, icon, true);
	}

	/**
	 * Shows a message with an OK button.
	 *
	 * @param modal true to wait until the dialog is closed
	 */
	public static void okDialog(String title, String text, Component owner, int icon, boolean modal) {
		okDialog(title, text, owner, icon, modal, false);
	}

	/**
	 * Shows a message with an OK button.
	 *
	 * @param modal true to wait until the dialog is closed
	 * @param alwaysOnTop true to keep the dialog over the other windows
	 */
	public static void okDialog(String title, String text, Component owner, int icon, boolean modal, boolean alwaysOnTop) {
		if (modal) {
			// The modal path waits for the dialog; the else branch returns at once and shows the
			// dialog later on the event thread.
			show(title, text, owner, icon, false, alwaysOnTop, Language.translate("OK"));
		} else if (!GraphicsEnvironment.isHeadless()) {
			final LorratecDialogCommon d = new LorratecDialogCommon(title, text, windowOf(owner), Dialog.ModalityType.MODELESS);
			d.setIcon(icon);
			d.setButtons(Language.translate("OK"));
			d.setAlwaysOnTop(alwaysOnTop);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					d.setVisibleNow(true);
				}
			});
		} else {
			logWithoutScreen(title, text);
		}
	}

	/**
	 * @return true if OK was pressed
	 */
	public static boolean okCancelDialog(String title, String text, Component owner, int icon) {
		return okCancelDialog(title, text, owner, icon, false);
	}

	/**
	 * @param alwaysOnTop true to keep the dialog over the other windows
	 * @return true if OK was pressed
	 */
	public static boolean okCancelDialog(String title, String text, Component owner, int icon, boolean alwaysOnTop) {
		return show(title, text, owner, icon, false, alwaysOnTop, Language.translate("OK"), Language.translate("Cancel")) == 0;
	}

	/**
	 * @return true if Yes was pressed
	 */
	public static boolean yesNoDialog(String title, String text, Component owner, int icon) {
		return dialog(title, text, Language.translate("Yes"), Language.translate("No"), owner, icon) == 0;
	}

	private static int show(String title, String text, Component owner, int icon, boolean forced, boolean alwaysOnTop, String... buttonNames) {
		// No dialog can be created without a screen, so the message is only logged and the answer
		// is "none".
		if (GraphicsEnvironment.isHeadless()) {
			logWithoutScreen(title, text);
			return -1;
		}
		final LorratecDialogCommon d = new LorratecDialogCommon(title, text, windowOf(owner), Dialog.ModalityType.APPLICATION_MODAL);
		d.setIcon(icon);
		d.setButtons(buttonNames);
		d.setForced(forced);
		d.setAlwaysOnTop(alwaysOnTop);
		// invokeAndWait cannot be called from the event dispatch thread. There the dialog is shown
		// directly, and the modal loop keeps events flowing.
		if (SwingUtilities.isEventDispatchThread()) {
			d.setVisibleNow(true);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						d.setVisibleNow(true);
					}
				});
			} catch (InterruptedException e) {
				// The interrupt flag is restored. The result read below is then whatever the
				// dialog holds at that moment, normally -1.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				System_Out_Display.addSaveError(e);
			}
		}
		// For the modal dialog built here, this is reached only after it was disposed.
		return d.getResult();
	}

	private static void logWithoutScreen(String title, String text) {
		System_Out_Display.addSaveMsg("Dialog not shown (no screen): " + title + ": " + text);
	}

	/**
	 * @return the window holding a component, or the component itself when it is a window
	 */
	private static Window windowOf(Component c) {
		// A null owner stays null and gives an ownerless dialog. A component not in any window
		// also gives null.
		if (c == null || c instanceof Window) {
			return (Window) c;
		}
		return SwingUtilities.getWindowAncestor(c);
	}
}
