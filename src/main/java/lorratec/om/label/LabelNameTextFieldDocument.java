/*
 * Text document that rewrites label names as they enter the field: spaces become underscores, and
 * colons do too unless allowColumn is set, while insertString also drops single and double quotes.
 */
package lorratec.om.label;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LabelNameTextFieldDocument extends PlainDocument {
	/*========================================================================================================================
	 * Private members
	 */
	private final boolean allowColumn;
	
	/*========================================================================================================================
	 * Constructors
	 */
	public LabelNameTextFieldDocument(boolean allowColumn){
		// Fixed at construction; decides for the document's whole life whether colons are kept.
		this.allowColumn=allowColumn;
	}
	
	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		// Example with allowColumn false: inserting a b:'c' yields a_b_c.
		String newString=str.replace(' ', '_');
		newString=newString.replace("'", "");
		newString=newString.replace("\"", "");
		if(!allowColumn){
			newString=newString.replace(':', '_');
		}
		super.insertString(offs, newString, a);
	}
	

	@Override
	public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		if(text==null){
			// A null text only removes the given range
			super.replace(offset, length, text, attrs);
			return;
		}
		String newString=text.replace(' ', '_');
		// When allowColumn is true, colons are kept as typed.
		if(!allowColumn){
			newString=newString.replace(':', '_');
		}
		super.replace(offset, length, newString, attrs);
	}
	
}
