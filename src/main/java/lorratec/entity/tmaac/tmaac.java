/*
 * Starts the auto-acquisition controller entity: the constructor sets the entity name and splash
 * text. initialize installs the remote-service socket factories and preloads profiles for the
 * default and secondary servers. It then checks for an upgrade and builds the GUI on the Swing
 * event thread, and always returns true.
 */
package lorratec.entity.tmaac;

import javax.swing.SwingUtilities;

import lorratec.entity.BasicEntity;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.upgrade.Upgrade;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

public class tmaac extends BasicEntity {

	protected TMAACGui gui = null;
	
	public tmaac() {
		super ("TM-AutoAcquisitionController");
		enableSplash (Language.translate ("TMAAC - TM-AutoAcquisition Controller"));
	}

	@Override
	protected boolean initialize (String [] args) {
		RemoteServiceServerManager.installSocketFactories ();
		// The two server properties are joined with a comma, so "srvA" and "srvB" give
		// "srvA,srvB".
		entityProfile.preloadProfiles (
				thisLorratecApplication.getProperties ("defaultServer") + "," +
				thisLorratecApplication.getProperties ("secondaryServers")
		);
		checkForUpgrade ();
		buildGui ();
		return true;
	}

	private void checkForUpgrade () {
		try {
			Upgrade.checkServerIfNeededToUpgrade (true);
		}
		catch (Exception e) {
			// An upgrade-check failure is only recorded, so startup goes on to build the GUI.
			System_Out_Display.addSaveError (e, "Error while checking for upgrade");
		}
	}
	
	private void buildGui () {
		Runnable runnable = new Runnable () {
			@Override
			public void run () {
				gui = new TMAACGui ();
				gui.setVisible (true);
			}
		};
		// Swing components must be created on the event thread; off that thread the window is
		// queued, so initialize can return before it is shown.
		if (! SwingUtilities.isEventDispatchThread ())
			SwingUtilities.invokeLater (runnable);
		else
			runnable.run ();
	}
	
	@Override
	protected void cleanup () {
	}
}
