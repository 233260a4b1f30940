/*
 * Shares an image slice viewer with a remote interactive user by starting an InteractiveMaster for
 * the chosen user. If the running masters have exactly one distinct remote user, that user is
 * reused. Otherwise the server is asked for the available users, the current user is dropped from
 * that list outside demo mode, and the choice is made in InteractivitySelectUserDialog. Errors, an
 * empty list or a cancel end the action without starting a master. isValid limits the action to
 * TMR modes, a current user instance and the interactivity permission.
 */
package lorratec.interactivity.tmr;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.interactivity.InteractiveUser;
import lorratec.interactivity.message.momo.InteractiveGetUsersMessage;
import lorratec.net.ErrorMessage;
import lorratec.net.LoginCancelException;
import lorratec.net.Message;
import lorratec.net.NoInteractivityServerMessage;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/** This action shares the underlying image viewer */
public class ShareThisViewerAction extends ImageSliceViewerAction {
	
	public static final String ID = "ShareThisViewer";		
	
	// constructor
	public ShareThisViewerAction ( ImageSliceViewer iw )
	{
		super( iw, ID, Language.translate( "Share this viewer" ), "interactivity_32.png" );
	}
	
	public void actionPerformed( ActionEvent arg0 ) {
		// The work is queued on the Swing event thread, where the dialogs it may open are shown.
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				Collection<InteractiveUser> currentlyActiveUsers = getCurrentlyActiveInteractiveUsers();
				InteractiveUser selectedUser;
				// Because the users are gathered into a set, several masters with the same remote
				// user count as one, and that user is shared without asking; with zero or several
				// distinct users, the user is asked to choose.
				if (currentlyActiveUsers.size() == 1) {
					// if only one user is active, this user should be selected
					selectedUser = currentlyActiveUsers.iterator().next();
				} else {
					selectedUser = askForInteractiveUser();
					// null covers a cancelled dialog, an empty user list, a server error and a
					// cancelled login; in each case no master is started.
					if (selectedUser == null) {
						return;
					}
				}
				
				// Each share starts its own InteractiveMaster on this action's viewer.
				new InteractiveMaster(selectedUser, getImageSliceViewer()).start();
			}
		});
	}

	public boolean isValid()	{
		// Requires the TMR or TMR HE mode, a current user instance rather than a group, and the
		// interactivityPermission property (true by default).
		return (tmr.isTmrHE() || tmr.isTmr()) && thisLorratecApplication.getCurrentUserInstance() != null && InteractiveSlave.getInstance().hasCurrentUserInteractivityPermission();
	}
	
	// Returns the remote users of the currently running interactive masters
	private Collection<InteractiveUser> getCurrentlyActiveInteractiveUsers() {
	    // The HashSet merges masters whose remote users are equal, so the size reflects distinct
	    // users.
	    Set<InteractiveUser> users = new HashSet<InteractiveUser>();
	    Collection<InteractiveMaster> interactiveMasterList = InteractiveMaster.getInteractiveMasterList();
	    for (InteractiveMaster interactiveMaster : interactiveMasterList) {
		users.add(interactiveMaster.getRemoteUser());
	    }

	    return users;
	}
	
	private InteractiveUser askForInteractiveUser()
	{
		try
		{
			// Need to retrieve list of interactive user available
			BorneGUI bg = (BorneGUI)ViewerManager.getReferenceBrowser( );	
			// If there is no reference browser, the call on bg throws, which the generic catch
			// turns into an error dialog.
			DMManager dm = bg.getDMManager();
			List<InteractiveUser> list;

			System_Out_Display.addSaveMsg( "Ask for interactive users list" );
			// Both error replies are checked before the first element of the answer is treated as
			// the user list.
			Message answer = dm.sendMessageAndRetryOnce( new InteractiveGetUsersMessage(), false );

			if( !answer.isEmpty( ) && answer.first() instanceof ErrorMessage ) {
				Object errorCode = answer.get( 0 );
				String message = ((ErrorMessage)answer.first()).getMessage();
				System_Out_Display.addSaveError( "InteractiveGetUsers: server returned an error (" + errorCode + ") :" + message );
				LorratecDialog.errorDialog( Language.translate( "Acquisition of the list of interactive users" ), ViewerManager.getCurrentImageSliceViewer() );
				return null;
			} else if( !answer.isEmpty( ) && answer.first() instanceof NoInteractivityServerMessage ) {
				String message = ((NoInteractivityServerMessage)answer.first()).getMessage();
				System_Out_Display.addSaveError( "InteractiveSetAvailablility: server returned an warning message :" + message );
				LorratecDialog.errorDialog( thisLorratecApplication.getReferenceFrame(),
										   Language.translate( "Interactive set availablility" ),
										   Language.translate( "Server can't manage interactivity" )
												 + "\n("
												 + Language.translate( "no interactivity configured on your server" )
												+ ")" );
				return null;
			}
			// Any reply that is neither an ErrorMessage nor a NoInteractivityServerMessage is
			// expected to carry the list as its first element.
			list = (List<InteractiveUser>) answer.get(0);
			
			// unless in demo mode, don't show the current user in the list
			if ( ! thisLorratecApplication.getBooleanProperty( "demoMode", false ) ) {
				// Removal is by name equality, so every listed user whose name matches the current
				// user's name is dropped, not only this instance.
				VectorUtilities.removeIf( list,
								new Condition<InteractiveUser>() {
									@Override
									public boolean test( InteractiveUser user ) {
										return user.getName().equals( thisLorratecApplication.getCurrentUserInstance()
																							.getName() );
									}
								});
			}
			
			// An empty list shows an information dialog and then falls through to the final return
			// null.
			if( list.isEmpty() )
			{
				LorratecDialog.okDialog( Language.translate( "Share this viewer" ),
										Language.translate( "No users are available for interactivity at this moment" ),
										ViewerManager.getCurrentImageSliceViewer(),
										LorratecDialog.ICON_INFORMATION );
			}
			else
			{
				InteractivitySelectUserDialog dialog = new InteractivitySelectUserDialog( getImageSliceViewer(), list );
				dialog.setVisible( true );
				
				// The dialog returns null when cancelled, which makes the caller skip starting a
				// master.
				InteractiveUser selectedUser = dialog.getSelectedUser();
				return( selectedUser );
			}
		}
		catch (RemoteException e)
		{
			System_Out_Display.addSaveError(e);
			LorratecDialog.errorDialog( ViewerManager.getCurrentImageSliceViewer(),
									   Language.translate( "Error" ),
									   Language.translate( "Acquisition of the list of interactive users failed. Impossible to contact server." ) + " - RemoteException" );
		}
		catch( LoginCancelException ce )
		{
			// A cancelled login is only logged; no dialog is shown.
			System_Out_Display.addSaveMsg( "Login canceled by user" );
		}
		catch( Exception e )
		{
			System_Out_Display.addSaveError( e );
			LorratecDialog.errorDialog( ViewerManager.getCurrentImageSliceViewer(),
									   Language.translate( "Error" ),
									   Language.translate( "Acquisition of the list of interactive users failed. Impossible to contact server." ) + " - Exception" );
		}
		// Reached after an empty list or any caught exception.
		return null;
	}
}
