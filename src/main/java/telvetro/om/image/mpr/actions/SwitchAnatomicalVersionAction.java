/*
 * Shows the anatomical comparison algorithm version on the info line of every viewer and switches
 * the version when the key is pressed again, through the RegistrationManager singleton. A timer
 * marks the two-second window in which a press counts as a repeat. When the timer fires it clears
 * the info lines and resets the timer field. Any restriction cause reported by the manager is
 * appended to the message in brackets.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.KeyStroke;

import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class SwitchAnatomicalVersionAction extends MprImageWindowActions.MprImageWindowAction
{

	/**
	 * Milliseconds during which the info line stays up and a further press still switches the
	 * version.
	 */
	private static long DELAY = 2000;
	private Timer timer = null;
	
	public SwitchAnatomicalVersionAction(MprImageWindow imageWindow)
	{
		super(imageWindow, "SwitchAnatomicalVersionAction", Language.translate("Switch Anatomical Registration Version"), "hanging-protocol_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK | ActionEvent.SHIFT_MASK));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		// the first press only shows the current version; a press while it is still shown switches it
		if(timer != null)
		{
			registrationManager.switchAnatCompVersion();
			// The pending timer is cancelled so its clearing task cannot blank the new message. A
			// fresh timer is started below in either case, which restarts the two-second window.
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run()
			{
				setInfoLine("");
				// Resetting the field ends the window, so the next press only shows the version
				// again.
				timer = null;
			}
		}, DELAY);
		final String infoLineMessage = Language.translate("Comparison algorithm: "+Language.translate(registrationManager.getAnatomicalComparisonVersion().toString()));
		if(registrationManager.getRestrictionCause() != RegistrationManager.AnatomicalComparisonRestrictionCause.NONE){
			final String restrictionMessage;
			switch (registrationManager.getRestrictionCause())
			{
			case BY_CONFIG:
				restrictionMessage = Language.translate("Restricted to Z algorithm V2 by config");
				break;
			case BY_REQUEST:
				restrictionMessage = Language.translate("Restricted to Z algorithm V2 by user request");;
				break;
			case BY_VIEWER_2D:
				restrictionMessage = Language.translate("Restricted to Z algorithm V2 because \u00e0 2D viewer is opened");;
				break;
			case IS_32_BITS:
				restrictionMessage = Language.translate("Restricted to Z algorithm V2 because the platform"+"&"+" is 32 bits ");;
				break;
			case IS_MACOSX:
				restrictionMessage = Language.translate("Restricted to Z algorithm V2 because the OS is MAC OSX");;
				break;
			case IS_TMRGP:
				restrictionMessage = Language.translate("Restricted to Z algorithm V2 because of TMRGP limitation");;
				break;
			default:
				restrictionMessage = Language.translate("Restricted to Z algorithm V2");;
				break;
			}
			setInfoLine(infoLineMessage + " ("+restrictionMessage+")");
		}else{
			setInfoLine(infoLineMessage);
		}
	}
	
	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isActionEnabled() {
		return true;
	}

	private void setInfoLine(String infoLineMessage)
	{
		for (Viewer viewer : ViewerManager.getViewerList())
		{
			// Line index 1 of each viewer is used, and an empty string passed here clears it.
			viewer.setInfoLine(infoLineMessage, 1);
		}
	}

}
