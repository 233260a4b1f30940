/*
 * Wraps a control component in a panel with a narrow toggle button on its left and a thin line
 * under the component. The button's title is drawn one character per line. The constructor stores
 * the component and title, and then init builds the layout. Selecting the button hides the
 * component, and deselecting it shows the component again. The button fill and the line share one
 * color, the button's original foreground.
 */
package lorratec.om.controlpanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import lorratec.awt.GBC;
import lorratec.om.image.ImageSliceViewer;

public class ControllerContainer extends JPanel
{
	/**
	 * This is the component that the title button shows and hides, and that getController returns.
	 */
	JComponent controller;
	String title;
	
	JToggleButton titleButton;
	
	public ControllerContainer(JComponent controller, String title)
	{
		super();
		this.controller = controller;
		this.title = title;
		
		init();
	}
	private void init()
	{
	    setLayout(new GridBagLayout());
	    	        
	    // setup the title button (look similar to radio_button, but with notion of isSelected()
	    String formattedTitle = formatTitle(this.title);
	    titleButton = new ImageSliceViewer.NonFocusToggleButton(formattedTitle);
	    // Swaps foreground and background, so the text takes the default background color and the
	    // button is filled with the default text color; setOpaque below is needed for that fill to
	    // be painted.
	    Color textColor = titleButton.getBackground();
	    titleButton.setBackground(titleButton.getForeground());
	    titleButton.setHorizontalAlignment(SwingConstants.CENTER);
	    titleButton.setForeground(textColor);
	    titleButton.setOpaque(true);
	    titleButton.setHorizontalAlignment(SwingConstants.CENTER);
	    // Keeps the current font family and style but forces an 8-point size, which keeps the
	    // stacked characters narrow.
	    titleButton.setFont(new Font( titleButton.getFont().getName(),titleButton.getFont().getStyle(),8));
	    // default border not painted, not showing it up when rollon
	    titleButton.setBorderPainted(false);
	    titleButton.setMargin(new Insets(0,0,0,0));
	    // on click, the tool's visibility toggle at the same time !
	    titleButton.addActionListener(new ActionListener()
	    	{
	    		public void actionPerformed(ActionEvent e)
	    		{ 
	    			// Visibility is the inverse of selection: a selected button hides the
	    			// component, and a deselected one shows it.
	    			controller.setVisible(!titleButton.isSelected());
	    		}
	    	});	    
	    GBC gbc = new GBC(0,0).setSpan(   1, 3 ).setWeight(0.0, 1.0 ).setFill( GBC.VERTICAL ).setAnchor( GBC.WEST).setInsets(2, 2, 2, 2);
	    add(titleButton,gbc);
	        
	    // add the component
	    gbc = new GBC(1,1).setSpan(   1, 1 ).setWeight(1.0, 1.0 ).setFill( GBC.BOTH ).setAnchor( GBC.NORTHWEST).setInsets(2, 2, 2, 2);
	    add(controller,gbc);
	 
	    // filler line component
	    JPanel linePanel = new JPanel();
	    linePanel.setOpaque(true);
	    // Copies the swapped background, so the line matches the title button's fill.
	    linePanel.setBackground(titleButton.getBackground());
	    linePanel.setPreferredSize(new Dimension(2,1));
	    gbc = new GBC(1,2).setSpan(   1, 1 ).setWeight(1.0, 1.0 ).setFill( GBC.HORIZONTAL ).setAnchor( GBC.SOUTH).setInsets(2, 2, 2, 2);
	    add(linePanel,gbc);
	}

	public JComponent getController()
	{
		return controller;
	}
	// renders the title vertically, one character per line
	private static String formatTitle(String title)
	{
		// A null title gives an empty string; otherwise "ab" becomes
		// <HTML><center>a<BR>b</center></HTML>, with one character per line.
		StringBuilder sb = new StringBuilder();
		if (title != null)
		{
			sb.append("<HTML><center>");
			for(int i=0; i<title.length(); i++)
			{
				if (i != 0) sb.append("<BR>");
				sb.append(title.charAt(i));
			}
			sb.append("</center></HTML>");
		}
		return sb.toString();
	}
}
