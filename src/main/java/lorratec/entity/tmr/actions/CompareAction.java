/*
 * Compares the selected documents through the browser; the action is bound to Alt+C and hidden on
 * the Lite edition.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

public class CompareAction extends BorneGUIAction
{
	public static final String ID = "compare";
	
	public CompareAction(BorneGUI bg)
	{
        super(bg, ID, Language.translate("Compare documents"),
        		Language.translate("Compare"),"document-compare_32.png");
        
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,  InputEvent.ALT_MASK));
    }
	
	public void actionPerformed(ActionEvent event) {
	   	getBrowser().doDocumentCompare();
	}

	public boolean isActionEnabled()
	{
		// A single selected element is not enough; two or more enable the action.
		return (getBrowser().getSelectedBrowserElements().size() >= 2);
	}
	

	public boolean isValid()
	{
		return (!tmr.isTmrLite());
	}
}
