package lorratec.awt;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A TipTextField, that displays a tip... like Google does.
 * <BR> Translation:  A TipTextField, displaying a tip ... like Google.
 */
public class TipTextAreaVR extends JTextArea {
	private boolean paintToolTipOnEmptyText = false;
	private String tip = null;
	private MyFocusListener myFocusListener = new MyFocusListener();
	/**
	 * True while the tip should be painted over the empty text; kept in sync by setText, focus
	 * events and setTip.
	 */
	boolean tipDisplayed = false;
	Color tipColor = UIManager.getColor("TextArea.inactiveForeground");

	public TipTextAreaVR(int rows, int columns) {
		super("",rows, columns);

		applyThemeColors();
	}

	public void setText(String t) {
		// The tip is shown only when a tip exists and the new text is null or empty.
		setTipDisplayed(tip!=null && (t==null || t.isEmpty()));
		super.setText(t);
	}


	public void setTipDisplayed(boolean b)
	{
		// Repaints only on an actual change, and only while visible.
		if (tipDisplayed!=b)
		{
			tipDisplayed = b;
			if (isVisible()) {
				repaint();
			}
		}	
	}
	
	public void addNotify() {
		super.addNotify();
		// Listener is added on each addNotify, so re-adding the component to a hierarchy adds it
		// again.
		addFocusListener(myFocusListener);
	}

	public void paint(Graphics g) {
		super.paint(g);
		
		if (tipDisplayed)
			if (tip != null) {
				// Painted when the field lacks focus, or, with paintToolTipOnEmptyText, when the
				// text is blank even while focused.
				if ((paintToolTipOnEmptyText && (getText() == null || getText().trim().isEmpty())) || !this.hasFocus()) {
					g.setColor(tipColor);
					g.setFont(getFont());
					FontMetrics fontMetrics = g.getFontMetrics(getFont());
					int height = fontMetrics.getHeight();

					int verticalPosition = height;
			        // Each "\n"-separated line is drawn 5 px from the left, stepping 1.2 line
			        // heights; with height 15 the baselines are 15, 33, 51.
			        StringTokenizer st = new StringTokenizer(tip, "\n");

			        while(st.hasMoreTokens()) {
					    g.drawString(st.nextToken(), 5, verticalPosition);
					    verticalPosition += (int)(height*1.2);
			        }	
				}
			}
	}

	public Point getToolTipLocation(MouseEvent event) {
		Rectangle bounds = getBounds();
		// Tooltip appears 3 px above the bottom edge of the bounds, which are in parent
		// coordinates.
		return new Point(bounds.x, bounds.y+bounds.height-3);
	}

	private class MyFocusListener implements FocusListener {

		/**
		 * Instantiates a new my focus listener.
		 */
		MyFocusListener() {
		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
		 */
		public void focusGained(FocusEvent e) {
			// Focus hides the tip unless it is meant to stay visible on empty text.
			if (tip != null && tipDisplayed && !paintToolTipOnEmptyText) {			
				setTipDisplayed(false);
			}
		}
		public void focusLost(FocusEvent e) {
			// Only an exactly empty text restores the tip; whitespace does not.
			if (tip != null && "".equals(getText())) {		
				setTipDisplayed(true);			
			} else {
				setTipDisplayed(false);
			}
		}
	}

	/**
	 * Sets the tip string.
	 * 
	 * @param tip
	 *            s tip.
	 */
	public void setTip(String tip) {
		if (tip != this.tip) {
			this.tip = tip;
			// for testing if we are empty and set tip, or non empty and set null
			setText(getText());
			// in any case repainting
			repaint();
		}

	}

	
	/**
	 * Apply theme-specific colors to be dark-theme aware.
	 */
	public void applyThemeColors() {
		Color bgColor = UIManager.getColor("TextArea.background");
		if (bgColor == null) bgColor = Color.WHITE;
		Color fgColor = UIManager.getColor("TextArea.foreground");
		if (fgColor == null) fgColor = Color.BLACK;
		setBackground(bgColor);
		setForeground(fgColor);
	}
}
