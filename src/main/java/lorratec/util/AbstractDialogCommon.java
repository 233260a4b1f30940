package lorratec.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A modal dialog made of a main panel and a button panel, filled by {@link #initDialog()} the
 * first time it is shown, and placed over its owner.
 */
public abstract class AbstractDialogCommon extends JDialog {
	private static final long serialVersionUID = 1L;

	/** The panel holding the content of the dialog. */
	protected final JPanel mainPanel = new JPanel();

	/** The panel holding the buttons. */
	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	/** Where the button panel goes in the content (BorderLayout constraint). */
	protected Object buttonPanelConstraints = BorderLayout.SOUTH;

	/**
	 * Set before any building, so the pack() at the end of initialize() and any pack() or
	 * setVisible(true) made from initDialog() reach the real pack instead of building a second
	 * time.
	 */
	private boolean initialized = false;

	/** True when the dialog was closed by its window button (the choice was not made). */
	private boolean closedByWindow = false;

	public AbstractDialogCommon(Frame owner, String title) {
		super(owner, title, true);
		init();
	}

	public AbstractDialogCommon(Dialog owner, String title) {
		super(owner, title, true);
		init();
	}

	private void init() {
		// The window button does not close the dialog by itself; windowClosing marks the result
		// and calls onCloseDialog(), which a subclass may override to keep the dialog open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closedByWindow = true;
				onCloseDialog();
			}
		});
	}

	/**
	 * Fills the main panel and the button panel; called once, before the dialog is first shown.
	 */
	protected abstract void initDialog();

	/**
	 * Called when the window button closes the dialog; closes it.
	 */
	protected void onCloseDialog() {
		closeDialog();
	}

	/**
	 * Hides and releases the dialog.
	 */
	protected void closeDialog() {
		setVisible(false);
		dispose();
	}

	/**
	 * @return false when the dialog was closed by its window button
	 */
	public boolean getResult() {
		return !closedByWindow;
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	public JPanel getButtonPanel() {
		return buttonPanel;
	}

	/**
	 * Builds the dialog now (main panel, buttons, size) instead of when it is first packed or shown.
	 */
	public void constructDialog() {
		initialize();
	}

	private void initialize() {
		if (!initialized) {
			initialized = true;
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(mainPanel, BorderLayout.CENTER);
			initDialog();
			// The button panel is added after initDialog() so initDialog() can fill it and change
			// buttonPanelConstraints first, and so the sizes are equalized over the final buttons.
			getContentPane().add(buttonPanel, buttonPanelConstraints);
			equalizeButtonSizes(buttonPanel);
			pack();
		}
	}

	@Override
	public void pack() {
		// The first pack builds the dialog, and initialize() ends with its own pack, so nothing
		// more is done here.
		if (!initialized) {
			initialize();
			return;
		}
		super.pack();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			initialize();
			// Placed after initialize() so the centering uses the packed size; hiding never moves
			// the dialog.
			positionRelativeToOwner();
		}
		super.setVisible(visible);
	}

	/**
	 * Centers the dialog over its owner (or the screen when it has none).
	 */
	public void positionRelativeToOwner() {
		positionRelativeToOwner(this, getOwner());
	}

	// ------------------------------------------------------------------ static helpers

	/**
	 * Gives all the buttons of a container the size of the largest one.
	 */
	public static void equalizeButtonSizes(Container container) {
		Dimension max = new Dimension(0, 0);
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton) {
				Dimension d = c.getPreferredSize();
				max.width = Math.max(max.width, d.width);
				max.height = Math.max(max.height, d.height);
			}
		}
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton) {
				// Each button gets its own Dimension so they do not share one mutable object. Only
				// direct children are sized; buttons nested in inner panels are left as they are.
				c.setPreferredSize(new Dimension(max));
			}
		}
	}

	/**
	 * Centers a component over another one (or the screen when it is null or not shown).
	 */
	public static void positionRelativeToOwner(Component component, Component owner) {
		if (owner != null && owner.isShowing()) {
			// getLocationOnScreen needs a showing component; a hidden owner falls back to the
			// screen. In a headless environment the component is not moved at all.
			positionRelativeCenteredToBounds(component, new Rectangle(owner.getLocationOnScreen(), owner.getSize()));
		} else if (!GraphicsEnvironment.isHeadless()) {
			positionRelativeCenteredToBounds(component, GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		}
	}

	/**
	 * Centers a component in bounds.
	 */
	public static void positionRelativeCenteredToBounds(Component component, Rectangle bounds) {
		Dimension size = component.getSize();
		// The offset may be negative. With bounds 800 wide and a component 1000 wide, x is
		// bounds.x - 100, so it spills past both edges (see positionRelativeToBounds for the
		// clamped version).
		component.setLocation(bounds.x + (bounds.width - size.width) / 2, bounds.y + (bounds.height - size.height) / 2);
	}

	/**
	 * Places a component in bounds: centered, but kept inside them when it is smaller, at their
	 * top left corner when it is larger.
	 */
	public static void positionRelativeToBounds(Component component, Rectangle bounds) {
		Dimension size = component.getSize();
		// The offset is clamped to 0. With bounds 800 wide and a component 1000 wide, x is
		// bounds.x, so the top left corner stays inside.
		int x = bounds.x + Math.max(0, (bounds.width - size.width) / 2);
		int y = bounds.y + Math.max(0, (bounds.height - size.height) / 2);
		component.setLocation(x, y);
	}

	/**
	 * Registers an action for the Esc key of a dialog.
	 */
	public static void addEscapeActionListener(JDialog dialog, ActionListener listener) {
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW fires whichever component of the dialog has the focus.
		dialog.getRootPane().registerKeyboardAction(listener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
}
