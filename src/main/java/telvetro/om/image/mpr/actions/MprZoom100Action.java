/*
 * Resets the MPR window's zoom to 100% through setZoom100, with a shortcut chosen from an
 * application property.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class MprZoom100Action extends MprImageWindowActions.MprImageWindowAction
{

	private static final long	serialVersionUID	= 1L;
	
	public static final String ZOOM100 = "Zoom100";
	
    public MprZoom100Action(MprImageWindow imageWindow)
    {
        super(imageWindow, ZOOM100, Language.translate("Zoom 100%"), "zoom100_32.png");
        // When the mammoKeypadDriver property equals macroworks2, ignoring case, the K key is
        // used. Any other value gives the numeric keypad divide key. Neither shortcut has a
        // modifier.
        if (!thisLorratecApplication.getProperties("mammoKeypadDriver").equalsIgnoreCase("macroworks2"))
        {
        	setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DIVIDE , 0));
        }
        else
        {
            setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, 0));        	
        }
    }
    
    @Override
	public void actionPerformed(ActionEvent e)
    {
        getMprImageWindow().setZoom100();
    }
}
