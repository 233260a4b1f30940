/*
 * Lets the user edit a set of named string values in a dialog of label and text-field rows, then
 * hands back the edited values and a changed flag for each row. The second constructor builds the
 * rows from parallel vectors of titles, values and constraints. Resizing lays out the rows, typing
 * turns a row's label red, and OK checks Date or DateTime rows before copying changed text into
 * the values vector. Cancel, or closing the window, asks for confirmation and then clears both
 * results, so the caller tells the outcomes apart by null.
 */
package lorratec.entity.admin;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Vector;

import lorratec.db.util_2;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ModificationDialog extends Dialog {
	
	public ModificationDialog(Frame parent) {
		super(parent);
		parentFrame = parent;
		
		// Uses a null layout with absolute bounds; addNotify later shifts every component by the
		// window insets.
		setLayout(null);
		setBackground(new Color(182, 182, 173));
		setForeground(Color.black);
		setSize(422, 431);
		setVisible(false);
		btnOK.setLabel("OK");
		add(btnOK);
		btnOK.setBackground(Color.lightGray);
		btnOK.setBounds(324,36,90,26);
		btnCancel.setLabel("Cancel");
		add(btnCancel);
		btnCancel.setBackground(Color.lightGray);
		btnCancel.setBounds(324,84,90,26);
		
		SymWindow aSymWindow = new SymWindow();
		addWindowListener(aSymWindow);
		SymMouse aSymMouse = new SymMouse();
		btnOK.addMouseListener(aSymMouse);
		btnCancel.addMouseListener(aSymMouse);
		SymComponent aSymComponent = new SymComponent();
		addComponentListener(aSymComponent);
	}
	
	private Frame parentFrame = null;
	/**
	 * updateTitles, updateValues and constraints are indexed by row; updateValues must hold
	 * Strings and be at least as long as updateTitles.
	 */
	Vector updateTitles = null;
	Vector updateValues = null;
	Vector isUpdated = null;
	Vector constraints = null;
	Vector labels = null;
	Vector textfields = null;
	
    public ModificationDialog(Frame parent, String title, Vector pUpdateTitles, Vector pUpdateValues, 
    						  Vector pConstraints, boolean isModal){
    	this(parent);
    	Label label = null;
    	TextField textfield = null;
		int i = 0;
		setModal(isModal);     	
    	
    	setTitle(title);
    	updateTitles = pUpdateTitles;
    	updateValues = pUpdateValues;
    	constraints = pConstraints;
    	labels = new Vector();
    	textfields = new Vector();
    	
    	SymText lSymText = new SymText();
    	
    	// Text fields get no bounds here; the resize handler places them and the buttons.
    	for(i = 0 ; i < updateTitles.size() ; i++){
    		label = new Label((String)updateTitles.elementAt(i));
    		labels.addElement(label);
    		label.setBounds(10, 36 + i*36, 100, 24);
    		add(label);
    		
    		// The initial value is set before the text listener is attached, so only user edits
    		// turn a label red.
    		textfield = new TextField((String)updateValues.elementAt(i));
    		textfields.addElement(textfield);	    		
    		add(textfield);
    		textfield.addTextListener(lSymText);
    	}
    	
    	// Height is 86 plus 36 per row, so three rows give 194; the rows start at 36, and the
    	// resize handler puts the buttons at 50 plus 36 per row.
    	setSize(422, 86+i*36);
    }//end of constructor
    
	Button btnOK = new Button();
	Button btnCancel = new Button();
	
	class SymComponent extends java.awt.event.ComponentAdapter {
		public void componentResized(ComponentEvent event) {
			Object object = event.getSource();
			if (object == ModificationDialog.this)
				ModificationDialog_ComponentResized(event);
		}
	}
	
	void ModificationDialog_ComponentResized(ComponentEvent event) {
		// Skips resize events that arrive before any rows exist, as with the one-argument
		// constructor alone.
		if(textfields == null) return;
		
		int width = getSize().width;
		int i = 0;
		for(i = 0 ; i < textfields.size() ; i++){
			((Label)labels.elementAt(i)).setBounds(10, 36 + i*36, 100, 24);
			((TextField)textfields.elementAt(i)).setBounds(110, 36 + i*36, width-120, 24);
		}
		// The two 90-wide buttons split the spare width into three roughly equal gaps; at width
		// 422, OK is at 80 and Cancel at 251, leaving 81 on the right.
		btnOK.setBounds((width-180)/3, 50+i*36, 90, 26);
		btnCancel.setBounds(((width-180)*2)/3+90, 50+i*36, 90, 26);
		
	}
	
	public void setVisible(boolean b) {
		if (b) {
			// Each time the dialog is shown it moves to screen position 50,50, whatever the
			// parent's position.
			setLocation(50, 50);
		}
		super.setVisible(b);
	}
	
	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();
		
		// The size is read before the peer exists, so the insets can be added to it once they are
		// known.
		super.addNotify();
		
		// addNotify can run again if the peer is recreated; the flag stops the insets from being
		// added twice.
		if (fComponentsAdjusted)
			return;
		
		// Adjust components according to the insets
		Insets insets = getInsets();
		setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			// For example, insets of 5 on the left and 30 on top move OK from 324,36 to 329,66.
			p.translate(insets.left, insets.top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}
	
	// Used for addNotify check.
	boolean fComponentsAdjusted = false;
	
	class SymWindow extends WindowAdapter {
		public void windowClosing(WindowEvent event) {
			Object object = event.getSource();
			if (object == ModificationDialog.this)
				ModificationDialog_WindowClosing(event);
		}
	}
	
	void ModificationDialog_WindowClosing(WindowEvent event) {
		// Closing the window goes through the same confirmation as Cancel; if the user declines,
		// the dialog stays open.
		btnCancel_MouseReleased(null);
	}
	
	class SymMouse extends MouseAdapter {
		public void mouseReleased(MouseEvent event) {
			Object object = event.getSource();
			if (object == btnOK)
				btnOK_MouseReleased(event);
			else if (object == btnCancel)
				btnCancel_MouseReleased(event);
		}
	}
	
	class SymText implements java.awt.event.TextListener {
		/**
		 * The loop index is a field, but it is reset on every event.
		 */
		int i = 0;
		public void textValueChanged(TextEvent event) {
			Object object = event.getSource();
			i = 0;
			while(i < textfields.size()){
				if(object == (TextField)textfields.elementAt(i)){
					((Label)labels.elementAt(i)).setForeground(Color.red);
				}
				i++;
			}
		}
	}
	
	void btnOK_MouseReleased(MouseEvent event) {
		//Check the fields in need to be compliant to a certain format (date/time)
		int i = 0;
		// Only rows that have a constraint entry are checked, and any constraint other than
		// DateTime or Date is accepted as is.
		for(i = 0 ; i < constraints.size() && i < textfields.size() ; i++){
			if(((String)constraints.elementAt(i)).compareTo("DateTime") == 0){
				try{
					// An empty field passes; otherwise getCalendarFromString must return non-null
					// without throwing, or an error is shown and the dialog stays open with
					// nothing saved.
					if(!((TextField)textfields.elementAt(i)).getText().isEmpty()){
						Calendar cal = util_2.getCalendarFromString(((TextField)textfields.elementAt(i)).getText(), 0);
						if(cal == null) {throw new Exception("");}
					}
				}catch(Exception nfe){
					LorratecDialog.dialog(Language.translate("Error"),
						 Language.translate("The date/time format is wrong.")+"\n["+(((TextField)textfields.elementAt(i)).getText())+
									 "]\n"+Language.translate("Good format is [yyyy-mm-dd hh:mm:ss]."),
						 Language.translate("OK"), null, 
						 parentFrame, LorratecDialog.ICON_ERROR);
					return;
				}
			}
			
			else if(((String)constraints.elementAt(i)).compareTo("Date") == 0){
				try{
					if(!((TextField)textfields.elementAt(i)).getText().isEmpty()){
						Calendar cal = util_2.getCalendarFromString(((TextField)textfields.elementAt(i)).getText(), 0);
						if(cal == null) {throw new Exception("");}
					}
				}catch(Exception nfe){
					LorratecDialog.dialog(Language.translate("Error"),
						 Language.translate("The date format is wrong.")+"\n["+(((TextField)textfields.elementAt(i)).getText())+
									 "]\n"+Language.translate("Good format is [yyyy-mm-dd]."),
						 Language.translate("OK"), null, 
						 parentFrame, LorratecDialog.ICON_ERROR);
					return;
				}
			}
			
		}
		
		// isUpdated gets an Integer 1 or 0 per row, in row order, and changed text overwrites that
		// row in updateValues, the vector the caller passed in; values a, b with fields a, c give
		// flags 0, 1 and values a, c.
		isUpdated = new Vector();
		for(i = 0 ; i < textfields.size() ; i++){
			if(((TextField)textfields.elementAt(i)).getText().compareTo((String)updateValues.elementAt(i)) != 0){
				isUpdated.addElement(1);
				updateValues.setElementAt(((TextField)textfields.elementAt(i)).getText(), i);
			}
			else
				isUpdated.addElement(0);
		}
		
		setVisible(false);
		dispose();
	}
	
	void btnCancel_MouseReleased(MouseEvent event) {
		// A result of 1 keeps editing; otherwise the results are cleared and the dialog closes.
		// Setting updateValues to null drops only this reference and leaves the caller's vector
		// unchanged.
		if(LorratecDialog.dialog(Language.translate("Cancel"), Language.translate("Are you sure that you want to cancel this edition ?"), 
								Language.translate("OK"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_QUESTION) == 1)
			return;
		updateValues = null;
		isUpdated = null;
		setVisible(false);
		dispose();
	}
	
	//Both getters return null when the edition was cancelled
	
	Vector getIsUpdated() {return isUpdated;}
	Vector getUpdatedValues() {return updateValues;}
}//class ModificationDialog
