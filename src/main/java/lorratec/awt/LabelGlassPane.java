/*
 * Debug overlay installed as the glass pane of a frame or a dialog. Painting walks the content
 * pane's component tree, outlines each visible component in red and writes a label built from the
 * window's public field that holds it, or else its name, plus a JPanel's layout class. Tooltips
 * and their positions come from the innermost JPanel under the mouse, and the tooltip shows its
 * layout's toString. Only one of frame and dialog is set, depending on the constructor used.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Permet de montrer les labels des JPanels en mettant un composant
 * en "glass pane" au desssus du JFrame.
 */
public class LabelGlassPane extends JComponent {
	private JFrame frame;
	private JDialog dialog;

	public LabelGlassPane(JFrame f) {
		frame = f;
		frame.setGlassPane(this);
		setVisible(true);
		// Any non-null tooltip text registers the pane with the shared ToolTipManager, so the
		// overridden getToolTipText(MouseEvent) is consulted.
		setToolTipText("a");
	}

	public LabelGlassPane(JDialog d) {
		dialog = d;
		dialog.setGlassPane(this);
		setVisible(true);
		setToolTipText("a");
	}

	private Container getRoot() {
		if (frame != null) return frame.getContentPane();
		else return dialog.getContentPane();
	}

	private Object getMainObject() {
		if (frame != null) return frame;
		else return dialog;
	}

	@Override
	public void paint(Graphics g) {
		// Only the overlay is painted; the superclass paint is not called.
		Container cont = getRoot();
		rPaint(cont, g);
	}

	private void rPaint(Container cont, Graphics g) {
		for (int i = 0; i < cont.getComponentCount(); i++) {
			Component comp = cont.getComponent(i);
			if (comp.isVisible()) {
				try {
					Rectangle r = comp.getBounds();

					comp.getParent().getBounds();

					// Positions are screen coordinates relative to the content pane: a component
					// at screen (150, 230) over a content pane at (100, 200) is drawn at (50, 30).
					int x = comp.getLocationOnScreen().x - getRoot().getLocationOnScreen().x;
					int y = comp.getLocationOnScreen().y - getRoot().getLocationOnScreen().y;
					int w = r.width;
					int h = r.height;

					Color c = Color.red;
					g.setColor(c);
					g.drawRect(x + 1, y + 1, w - 2, h - 2);
					g.setColor(Color.black);
					String lbl = computeComponentLabel(comp);
					if (lbl != null && !"".equals(lbl)) {
						g.drawString(lbl, x + 10, y + 20);
					}
				} catch (java.awt.IllegalComponentStateException ie) {
				}
			}
			if (comp instanceof Container
					&& !(comp instanceof JScrollPane)) { // le scrollpane ne deroule pas le viewport!!
				rPaint((Container) comp, g);
			}
		}
	}

	private String computeFieldName(Component comp) {
		// Only public fields of the window's class, inherited ones included, are searched, and
		// they are matched by identity.
		Class cl = this.getMainObject().getClass();
		Field[] fields = cl.getFields();
		for (Field f : fields) {
			try {
				if (f.get(this.getMainObject()) == comp) {
					return f.getName();
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return null;
	}

	private String computeComponentLabel(Component comp) {
		// A field named okButton that holds a JPanel with GridLayout yields "okButton GridLayout".
		String ret = "";
		String fieldName = computeFieldName(comp);
		if (fieldName != null) {
			ret = ret + fieldName + " ";
		} else if (comp.getName() != null && !"".equals(comp.getName())) {
			ret = ret + comp.getName() + " ";
		}
		if (comp instanceof JPanel && ((JPanel) comp).getLayout() != null) {
			// A panel with a null layout shows no layout name.
			ret = ret + computeClassName(((JPanel) comp).getLayout());
		}
		return ret;
	}

	private static String computeClassName(Object obj) {
		String ret;
		Class cl = obj.getClass();
		ret = cl.getName();
		// Keeps the text after the last dot, so java.awt.GridLayout becomes GridLayout.
		int ind = ret.lastIndexOf('.');
		if (ind >= 0) {
			ret = ret.substring(ind + 1);
		}
		return ret;
	}

	@Override
	public Point getToolTipLocation(MouseEvent e) {
		try {
			JPanel panel = getJPanel(getRoot(), e.getPoint());
			if (panel == null) {
				return null;
			}

			Point p = panel.getLocation();
			// The tooltip is placed 6 px inside the panel's corner, shifted by its parent's
			// origin.
			p.x = p.x + 6 + panel.getParent().getBounds().x;
			p.y = p.y + 6 + panel.getParent().getBounds().y;
			return p;
		} catch (Exception exc) {
			return null;
		}
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		try {
			JPanel ret = getJPanel(getRoot(), e.getPoint());
			if (ret == null) {
				return null;
			}
			return ret.getLayout().toString();
		} catch (Exception exc) {
			return null;
		}
	}

	/**
	 * Searches depth-first, so a child panel that contains the point wins over its parent and the
	 * innermost JPanel is returned. The container's bounds are shifted by its parent's origin
	 * before the containment test.
	 */
	private JPanel getJPanel(Container cont, Point p) {
		Rectangle r = cont.getBounds();
		Rectangle pr = cont.getParent().getBounds();
		r.x = r.x + pr.x;
		r.y = r.y + pr.y;
		if (!r.contains(p)) {
			return null;
		}
		for (int i = 0; i < cont.getComponentCount(); i++) {
			Component comp = cont.getComponent(i);
			JPanel jp = getJPanel((Container) comp, p);
			if (jp != null) {
				return jp;
			}
		}
		if (cont instanceof JPanel) {
			return (JPanel) cont;
		}
		return null;
	}

	/**
	 * Un simple test.
	 */
	public static void main(String[] args) {
		// Small demo that shows a frame of three components with the overlay installed.
		javax.swing.JFrame frame = new javax.swing.JFrame("glass pane test");
		javax.swing.JPanel p = new javax.swing.JPanel();
		p.setLayout(new java.awt.GridLayout(4, 1));
		p.add(new javax.swing.JButton("my button"));
		p.add(new javax.swing.JLabel("my button"));
		p.add(new javax.swing.JButton("my button"));
		frame.getContentPane().add(p);
		frame.pack();
		frame.setVisible(true);
		LabelGlassPane gp = new LabelGlassPane(frame);
		frame.setGlassPane(gp);
		gp.setVisible(true);
	}
}
