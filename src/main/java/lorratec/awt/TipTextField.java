package lorratec.awt;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.Document;

/**
 * A TipTextField, that displays a tip... like Google does.
 * <BR> Translation:  A TipTextField, displaying a tip ... like Google.
 */
public class TipTextField extends JTextField {
	private boolean paintToolTipOnEmptyText = false;
	private String tip = null;
	private MyFocusListener myFocusListener = new MyFocusListener();
	boolean tipDisplayed = false;
	Color tipColor = UIManager.getColor("TextField.inactiveForeground");

	/**
	 * Instantiates a new tip text field. Translation: Sets a new text field. <br>
	 */
	
	public TipTextField() {
		// Goes through the overridden setText so tipDisplayed starts consistent; the other
		// constructors rely on the super constructors.
		setText("");
	}

	
	/**
	 * Sets the text field with n Columns. Translation: Set the text field with n Columns. <br>
	 * 
	 * @param columns
	 *            number of columns.
	 */
	public TipTextField(int columns) {
		super(columns);
	}

	/**
	 * Creates a new TipTextField object. Initially contains the string specified
	 * by the text. Translation: Create a new object TipTextField. Initially containing the string specified
	 * by setText. <br>
	 * 
	 * @param text
	 *            the text string
	 */
	public TipTextField(String text) {
		super(text);
	}

	/**
	 * Instantiates a new tip text field. Translation: Sets a new text field. <br>
	 * 
	 * @param text
	 *            the text string
	 * @param columns
	 *            number of columns
	 */
	public TipTextField(String text, int columns) {
		super(text, columns);
	}

	/**
	 * Instantiates a new tip text field. Translation: Sets a new text field. <br>
	 * 
	 * @param doc
	 *            J TextField doc
	 * @param text
	 *            the text string
	 * @param columns
	 *            number of columns
	 */
	public TipTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
	}

	/**
	 * Si est?a configurado <tt> true </ tt>, una informaci?n se mostrar?
	 * uando el campo del texto est?a vac?o. Esto es útil si usted
	 * quiere dibujar la herramienta en información relativa al campo de messages State, pat
	 * example, con campo <br> Translation: If Information is <tt> true </ tt>, is
	 * Posted when the text field is blank. Abstract Class For a State message, for example,
	 * Field <br>
	 * 
	 * @param b
	 *            If blank.
	 */
	public void setPaintToolTipOnEmptyText(boolean b) {
		paintToolTipOnEmptyText = b;
	}

	public void setText(String t) {
		// Shows the tip only when a tip exists and the new text is null or empty.
		setTipDisplayed(tip!=null && (t==null || t.isEmpty()));
		super.setText(t);
	}


	public void setTipDisplayed(boolean b)
	{
		// Repaints only when the flag changes and the field is visible.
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
		// Added on every addNotify, so a field added again gets an extra listener.
		addFocusListener(myFocusListener);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (tipDisplayed)
			if (tip != null) {
				// Drawn when unfocused, or also when focused if paintToolTipOnEmptyText is set and
				// the text is blank.
				if ((paintToolTipOnEmptyText && (getText() == null || getText().trim().isEmpty())) || !this.hasFocus()) {
					g.setColor(tipColor);
					g.setFont(getFont());
					FontMetrics fontMetrics = g.getFontMetrics(getFont());
					int width = fontMetrics.stringWidth(tip);
					int height = fontMetrics.getHeight();					
					// Baseline at height minus half the line height plus 2; a 24 px field with 16
					// px line height draws at y = 18.
					g.drawString(tip, 2, (this.getHeight()-(height/2))+2);
				}
			}
	}

	public boolean isTipDisplayed()
	{
		return tipDisplayed;
	}

	public Point getToolTipLocation(MouseEvent event) {
		// Uses the visible rectangle in the field's own coordinates, placing the tooltip 3 px
		// above its visible bottom.
		Rectangle bounds = getVisibleRect();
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
			// Gaining focus hides the tip unless it should stay painted on empty text.
			if (tip != null && tipDisplayed && !paintToolTipOnEmptyText) {			
				setTipDisplayed(false);
			}
		}
		public void focusLost(FocusEvent e) {
			// Only exactly empty text brings the tip back on focus loss.
			if (tip != null && "".equals(getText())) {		
				setTipDisplayed(true);			
			} else {
				setTipDisplayed(false);
			}
		}
	}

	/**
	 * Gets the tip string. If tip is null (default), no tip is displayed.
	 * 
	 * @return the tip or null if no tip is displayed.
	 */
	public String getTip()
	{
		return tip;
	}

	/**
	 * Sets the tip string.
	 * 
	 * @param tip
	 *            s tip.
	 */
	public void setTip(String tip) {
		// Reference comparison, so setting an equal but distinct string still refreshes.
		if (tip != this.tip) {
			this.tip = tip;
			// for testing if we are empty and set tip, or non empty and set null
			setText(getText());
			// in any case repainting
			repaint();
		}

	}

}
