/*
 * Borderless tooltip-styled window that lists labels in the bottom-right corner of a component.
 * setVisible(true) builds the content, sizes and places it, then hooks one shared listener onto
 * the component and the window. A focus loss, a mouse press on the component, any ancestor change
 * or Escape then closes it. dispose goes through setVisible(false), which unhooks the component
 * listeners, hands focus back to the owner and drops the list and labels.
 */
package lorratec.om.label;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class LabelSmallWindow extends JWindow {

	private LabelList labels;
	private LabelListDisplayComponent list;
	private MyWindowListener myWindowListener = new MyWindowListener();
	private final JComponent component;
	private JScrollPane scrollPane;
	private EscapeAction escape = new EscapeAction();

	public LabelSmallWindow(JComponent component, LabelList labels) {
		// The owner is the window that contains the component at construction time.
		super(SwingUtilities.getWindowAncestor(component));
		this.component = component;
		this.labels = labels;
	}

	private void build() {
		list = new LabelListDisplayComponent();
		list.displayLabelList(labels);
		list.setFocusable(true);
		list.requestFocusInWindow();
		list.setBackground(UIManager.getColor("ToolTip.background"));
		list.setForeground(UIManager.getColor("ToolTip.foreground"));
		list.setFont(UIManager.getFont("ToolTip.font"));
        scrollPane = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setFocusable(false);
        scrollPane.getVerticalScrollBar().setFocusable(false);
        Dimension componentSize = component.getSize();        
        int border = 5;
        // Example: a 400x200 component with a list preferring 120x150 gives 125x155 after padding
        // and 125x100 after capping the height at half the component; it stays 125x100 after the
        // 50x30 minimum. The window is then placed 270 pixels right and 95 down from the
        // component's screen origin.
        int maxWidth = componentSize.width - 2 * border;
        list.setMaxWidth(maxWidth);
        Dimension preferredSize = list.getPreferredSize();
        // add preferred space for scrollbar
        preferredSize = new Dimension(preferredSize.width + 5, preferredSize.height + 5);
        preferredSize = new Dimension(Math.min(preferredSize.width, maxWidth), Math.min(preferredSize.height, componentSize.height / 2));
        preferredSize = new Dimension(Math.max(preferredSize.width, 50), Math.max(preferredSize.height, 30));
        setSize(preferredSize);
        // getLocationOnScreen requires the component to be showing, so the window can only be
        // shown while the component is on screen.
        setLocation(component.getLocationOnScreen().x + componentSize.width - preferredSize.width - border, component.getLocationOnScreen().y + componentSize.height - preferredSize.height - border);

        getContentPane().add(scrollPane);
	}

	private class MyWindowListener extends MouseAdapter implements AncestorListener, FocusListener, WindowFocusListener, KeyListener {
		public void ancestorMoved(AncestorEvent event) {
			dispose();
		}

		public void ancestorAdded(AncestorEvent event) {
			dispose();
		}

		public void ancestorRemoved(AncestorEvent event) {
			dispose();
		}

		public void focusLost(FocusEvent e) {
			// Focus moving into this window keeps it open; focus going anywhere else closes it.
			if (e.getOppositeComponent() != LabelSmallWindow.this) {
				dispose();
			}
		}

		public void focusGained(FocusEvent e) {
		}

		public void windowLostFocus(WindowEvent e) {
			dispose();
		}

		public void windowGainedFocus(WindowEvent e) {
		}
		
		public void mousePressed(MouseEvent e) {
			e.consume();
			dispose();
		}

		public void keyPressed(KeyEvent e) {
			e.consume();
			dispose();
		}

		public void keyReleased(KeyEvent e) {
			e.consume();
			dispose();
		}

		public void keyTyped(KeyEvent e) {
			e.consume();
			dispose();
		}

	}

	public void dispose() {
		// Hiding first runs the cleanup in setVisible(false) before the window's resources are
		// released.
		setVisible(false);
		super.dispose();
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// The content is rebuilt on each showing, before the window becomes visible, so its
			// size and position follow the component's current bounds.
			build();
			super.setVisible(visible);
			component.addFocusListener(myWindowListener);
			component.addMouseListener(myWindowListener);
			component.addAncestorListener(myWindowListener);
			addWindowFocusListener(myWindowListener);
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			// Escape is bound in the focused window, so it works while any component of this
			// window has focus.
			list.registerKeyboardAction(escape, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		} else {
			super.setVisible(visible);
			component.removeFocusListener(myWindowListener);
			component.removeMouseListener(myWindowListener);
			component.removeAncestorListener(myWindowListener);
			getOwner().requestFocus();
			list = null;
			labels = null;
		}
	}

	private class EscapeAction extends AbstractAction {

		public void actionPerformed(ActionEvent e) {
			dispose();

		}

	}

}
