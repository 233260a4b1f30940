/*
 * Shows a single-line message in a borderless window: a bold label on a panel placed with absolute
 * bounds. addNotify grows the window and shifts its children by the insets once the native peer
 * exists. show centers the window on the screen before displaying it.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;

public class MessageDisplayer extends Window{
 	public MessageDisplayer(Frame owner) {
	 	super(owner);
		setLayout(null);
		setSize(insets().left + insets().right + 363, insets().top + insets().bottom + 74);
		setBackground(new Color(12632256));
		panel = new Panel();
		panel.setLayout(null);
		panel.setBounds(insets().left + 12, insets().top + 12, 336, 48);
		panel.setBackground(new Color(16777215));
		add(panel);
		text = new Label("");
		text.setBounds(12, 0, 324, 48);
		text.setFont(new Font("Dialog", Font.BOLD, 14));
		panel.add(text);
	}

	public void addNotify() 
	{
		// The size is captured before super.addNotify because the insets can change once the peer
		// is created.
		Dimension previousSize = getSize();
		super.addNotify();
		// The flag limits the adjustment to the first addNotify; without it, each later call would
		// grow the window again.
		if (fComponentsAdjusted)
			return;
		// grow the window by its insets and shift the components inside them
		setSize(insets().left + insets().right + previousSize.width, insets().top + insets().bottom + previousSize.height);
		Component components[] = getComponents();
		for (Component component : components)
		{
			Point location = component.getLocation();
			location.translate(insets().left, insets().top);
			component.setLocation(location);
		}
		fComponentsAdjusted = true;

	}

	boolean fComponentsAdjusted = false;
	Panel panel;
	Label text;
	
	public void setInfo(String info){
		text.setText(info);
	}
	
	public void show() {
		Dimension screen = ScreenUtilities.getOneScreenSize();
		Dimension size = getSize();
		// Example: a 1920x1080 screen and a 363x74 window put the top-left corner at (778, 503).
		move((screen.width - size.width) / 2, (screen.height - size.height) / 2);
		super.show();
	}
}
