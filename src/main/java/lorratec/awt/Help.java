/*
 * Builds a plain AWT help window listing keyboard and mouse controls as labels at absolute
 * positions, with one button. Closing the window or pressing the button only hides it, so the same
 * frame can be shown again, and each show moves it to 50,50 first. addNotify shifts the layout by
 * the frame insets once the native peer exists.
 */
package lorratec.awt;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Help extends Frame {
	public Help() {
		// With no layout manager each component keeps the bounds set below, relative to the
		// frame's top-left corner.
		setLayout(null);
		setVisible(false);
		// A 466 by 362 client area plus the insets known at this point.
		setSize(insets().left + insets().right + 466, insets().top + insets().bottom + 362);
		setBackground(new Color(0xc0c0c0));
		label2 = new Label("...about key");
		label2.setBounds(insets().left + 48, insets().top + 48, 132, 24);
		label2.setFont(new Font("Dialog", Font.BOLD, 14));
		add(label2);
		label3 = new Label("Enter.... Refresh the slice");
		label3.setBounds(insets().left + 60, insets().top + 72, 132, 24);
		label3.setFont(new Font("Dialog", Font.PLAIN, 10));
		add(label3);
		label4 = new Label("Space... Interpolate the slice (just move the mouse to see )");
		label4.setBounds(insets().left + 60, insets().top + 96, 324, 24);
		label4.setFont(new Font("Dialog", Font.PLAIN, 10));
		add(label4);
		label5 = new Label("Escape... Cancel Interpolation (just move the mouse to see )");
		label5.setBounds(insets().left + 60, insets().top + 120, 324, 24);
		label5.setFont(new Font("Dialog", Font.PLAIN, 10));
		add(label5);
		label6 = new Label("Help Me");
		label6.setBounds(insets().left + 12, insets().top + 12, 132, 24);
		label6.setFont(new Font("Dialog", Font.BOLD, 18));
		add(label6);
		label1 = new Label("...about the mouse");
		label1.setBounds(insets().left + 48, insets().top + 156, 132, 24);
		label1.setFont(new Font("Dialog", Font.BOLD, 14));
		add(label1);
		label7 = new Label("Left Click....  Contrast (left-right) and Brightness (up-down)");
		label7.setBounds(insets().left + 60, insets().top + 180, 276, 24);
		label7.setFont(new Font("Dialog", Font.PLAIN, 10));
		add(label7);
		label8 = new Label("Right Click... Point the place you want to zoom");
		label8.setBounds(insets().left + 60, insets().top + 204, 276, 24);
		label8.setFont(new Font("Dialog", Font.PLAIN, 10));
		add(label8);
		label9 = new Label("Drag down to zoom in");
		label9.setBounds(insets().left + 120, insets().top + 228, 276, 24);
		label9.setFont(new Font("Dialog", Font.PLAIN, 10));
		add(label9);
		label10 = new Label("Drag up to zoom out");
		label10.setBounds(insets().left + 120, insets().top + 252, 276, 24);
		label10.setFont(new Font("Dialog", Font.PLAIN, 10));
		add(label10);
		// Named Cancel but labelled OK; it hides the window.
		Cancel = new Button();
		Cancel.setLabel("OK");
		Cancel.setBounds(insets().left + 132, insets().top + 312, 178, 29);
		Cancel.setBackground(new Color(0xc0c0c0));
		add(Cancel);
		setTitle("Help me...");

		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		SymAction lSymAction = new SymAction();
		Cancel.addActionListener(lSymAction);
	}

	public Help(String title) {
		this();
		setTitle(title);
	}

	public synchronized void show() {
		// Every show resets the screen position to 50,50, dropping any earlier move.
		move(50, 50);
		super.show();
	}

	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();

		// The superclass call creates the native peer, after which the insets are known; d, read
		// before it, is the size to keep as client area.
		super.addNotify();

		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(insets().left + insets().right + d.width, insets().top + insets().bottom + d.height);
		// Moves each component by the left and top insets so content clears the title bar and
		// borders; with insets of 4 left and 30 top, a label at 12,12 moves to 16,42.
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			p.translate(insets().left, insets().top);
			components[i].setLocation(p);
		}
		// Keeps a later addNotify, as after the frame is removed from and re-added to the display,
		// from shifting the components again.
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;
	java.awt.Label label2;
	java.awt.Label label3;
	java.awt.Label label4;
	java.awt.Label label5;
	java.awt.Label label6;
	java.awt.Label label1;
	java.awt.Label label7;
	java.awt.Label label8;
	java.awt.Label label9;
	java.awt.Label label10;
	java.awt.Button Cancel;

	class SymWindow extends java.awt.event.WindowAdapter {
		public void windowClosing(java.awt.event.WindowEvent event) {
			Object object = event.getSource();
			// Reacts only to closing events of this frame.
			if (object == Help.this)
				Frame1_WindowClosing(event);
		}
	}

	void Frame1_WindowClosing(java.awt.event.WindowEvent event) {
		// Hides rather than disposes, so the frame and its components remain for the next show.
		this.hide();
	}

	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			// Only the OK button triggers the hide.
			if (object == Help.this.Cancel)
				Cancel_Action(event);
		}
	}

	void Cancel_Action(java.awt.event.ActionEvent event) {
		// cancel event
		setVisible( false );
	}

}
