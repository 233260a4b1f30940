package lorratec.interactivity.tmr;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.ViewerManager;
import lorratec.coder.ImageCoder;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tms.remoteService.RemoteServiceHandler;
import lorratec.entity.tms.remoteService.RemoteServiceMessage;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.interactivity.InteractiveUser;
import lorratec.interactivity.gui.AcceptInteractionDialog;
import lorratec.interactivity.gui.InteractiveViewer;
import lorratec.interactivity.message.momo.InteractiveSetAvailabilityMessage;
import lorratec.interactivity.message.remote.InteractiveEndMessage;
import lorratec.interactivity.message.remote.InteractiveImageMessage;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.net.ErrorMessage;
import lorratec.net.LoginCancelException;
import lorratec.net.Message;
import lorratec.net.NoInteractivityServerMessage;
import lorratec.om.Viewer;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/** Interactive slave manager */
public class InteractiveSlave {

	/** The singleton instance*/
	private static InteractiveSlave instance = null;


	private boolean isAvailable = false;
	private InteractiveUser myUser = new InteractiveUser();
	private Map<String, InteractiveViewer> viewersList = new HashMap<String, InteractiveViewer>();

	private String phoneOfUserThatRequestedInteractivity = null;
	private UserInstance userInstanceThatRequestedInteractivity = null;


	/** Slave viewers position and dimension */
	private Dimension interactiveViewerDimension = new Dimension(0, 0);
	private Point interactiveViewerPosition = new Point(0, 0);

	private List<Viewer> vViewerMinimized = new Vector<Viewer>();
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();

	/** This timer periodically resends the interactivity request to the interactivity server
	* while a user has asked for interactivity. */
	private Timer checkInteractivityTimer = new Timer( "Check interactivity" );
	private TimerTask checkInteractivityTimerTask = null;

	/** The delay used with {@link #checkInteractivityTimer}.*/
	private long checkInteractivityTimerDelay = thisLorratecApplication.getDurationProperty( "interactivityCheckTimeout", "3 min" );

	/** RMI server will provide a way to receive Interactive image */
	private RemoteServiceServerManager remoteServiceServerManager;

	/** @return the singleton instance of InteractiveSlave. */
	public static InteractiveSlave getInstance()
	{
		// Lazy creation without synchronization: only calls from a single thread are guaranteed
		// one instance.
		if( null == instance )
		{
			instance = new InteractiveSlave();
		}
		return instance;
	}

	/** Constructor */
	private InteractiveSlave() {
		// The listener is registered once, when the singleton is built. On a momo close it
		// withdraws availability silently through that momo, but only while available. On a momo
		// open it resends a pending user request.
		ClientSessionManager.getEventProducer()
							.addEventListener( new IEventListener()
							{
								@Override
								public void eventReceived( Event event )
								{
									if ( event instanceof momo.MomoCloseEvent )
									{
										if (isAvailable) {
											sendAvailabilityRequest( ( (momo.MomoCloseEvent)event ).getMomo(), false, null, true );
										}
									}
									else if( event instanceof momo.MomoOpenEvent )
									{
										// checkInteractivityOnServer returns without sending
										// unless a user request is recorded and that user is still
										// the current one.
										checkInteractivityOnServer( ( (momo.MomoOpenEvent)event).getMomo() );
									}
								}
							} );
	}


	/**  Does the current user instance has the interactivity permission.
	* Default is yes except if the property "interactivityPermission" was put to "false".
	*/
	public boolean hasCurrentUserInteractivityPermission()
	{
		return thisLorratecApplication.getBooleanProperty( "interactivityPermission", true );
	}



	/** Computes the position and size of the slave viewers from the screen */
	private void initializeScreenBounds() {
		interactiveViewerDimension = ScreenUtilities.getOneScreenSize();
		// On Mac OS X, 50 pixels are taken off the viewer height, so a 1440x900 screen gives
		// 1440x850.
		if (thisLorratecApplication.isMacOsX())
			interactiveViewerDimension.height -= 50;
		interactiveViewerPosition = ScreenUtilities.getScreenLeftCorner(0);
	}

	/** Get interactive availability
	 *
	 */
	public boolean isAvailable()
	{
		return this.isAvailable;
	}

	/**
	 * Returns the InteractiveUser object containing information about the current user.
	 *
	 * @return the InteractiveUser object containing information about the current user.
	 */
	public InteractiveUser getMyUser()
	{
		return this.myUser;
	}

	/** Updates the user name and the screen bounds */
	public void updateInfo()
	{
		if ( thisLorratecApplication.getCurrentUserInstance() != null ) {
			myUser.setName( thisLorratecApplication.getCurrentUserInstance().getName() );
		}

		initializeScreenBounds();
	}

	/**
	* Start this slave
	*/
	public synchronized void startInteractive() {
		// Turn availability
		isAvailable = true;
		// Notify listener of new availability
		fireInteractiveAvailabilityChanged( isAvailable );
		// Update screen size for viewer positionning
		initializeScreenBounds();
		// Always true here, because the flag was set to true above in the same synchronized
		// method.
		if (isAvailable) {
			System_Out_Display.addSaveMsg("Interactive slave start its RMI server to listen Interactive messages");
		}
	}

	/**
	 * Stop this slave
	 */
	public void stopInteractive()
	{
		// Turn availability
		isAvailable = false;
		// Notify listener of new availability
		fireInteractiveAvailabilityChanged( isAvailable );
		// Maximize viewer open
		setViewersMaximisation();

		System_Out_Display.addSaveMsg( "Interactivity stop" );
	}

	/**
	 * Called from the RMI handler when the master ends a session. Minimized viewers are restored
	 * only once the last interactive viewer is gone.
	 */
	private void stopInteractiveSession( InteractiveEndMessage msg ) {
		InteractiveViewer viewer;
		// Close and dispose viewer
		viewer = viewersList.get(msg.getSessionId());
		if ( viewer != null )
			viewer.dispose();
		// Remove this viewer from viewers list
		viewersList.remove(msg.getSessionId());

		System_Out_Display.addSaveMsg( "Interactive session end with user " + msg.getConnectedUser().getName( ) );
		// Restore viewer state if no more interactive viewer
		if (viewersList.isEmpty())
			setViewersMaximisation();
	}

	/**
	 * Handles an image message from the master. A null image means an interaction request. The
	 * answer is then the viewer size if the user accepts, or null if the user declines. Otherwise
	 * the answer is the mouse position inside the viewer, or (-1,-1) when the mouse is outside it.
	 * It returns null when nothing could be shown, such as a decoding failure or a hidden viewer.
	 */
	private Point processImage( InteractiveImageMessage msg )
	{
		Point point = null;
		BufferedImage img = null;
		InteractiveViewer viewer;

		byte[] bImage = msg.getImage();
		if ( bImage == null )
		{
			// Interaction is asked : ask to accept user
			AcceptInteractionDialog dialog = new AcceptInteractionDialog( thisLorratecApplication.getReferenceFrame(), Language.translate( "Interaction request" ), msg.getText() );
			// The dialog result is read just after setVisible, so this relies on the dialog being
			// modal and blocking until closed.
			dialog.setVisible( true );
			if( dialog.isOkResult() )
				point = new Point( interactiveViewerDimension.width, interactiveViewerDimension.height );
		}
		else
		{
			try {
				img = ImageCoder.byteArrayToBufferedImageJPEGEncoding( bImage );
			} catch( IOException e ) {
				System_Out_Display.addSaveError(e);
			}

			viewer = viewersList.get(msg.getSessionId());

			// The first image of a session creates the viewer and keys it by session id. Later
			// images only replace its picture.
			if ( viewer == null && img != null ) // No corresponding viewers availble
			{
				viewer = new InteractiveViewer(this, img, interactiveViewerPosition, interactiveViewerDimension);
				viewer.setVisible(true);
				viewersList.put(msg.getSessionId(),viewer);
				// getMousePosition is called twice and can change between the calls, so the second
				// call may still return null.
				if (viewer.getContentPane().getMousePosition() != null)
					point = viewer.getContentPane().getMousePosition();
				else
					point = new Point(-1,-1);
			}
			else if ( viewer != null && viewer.isVisible() && img != null ) // Viewer avalaible : update image and send back mouse position
			{
				viewer.setImage(img);
				if (viewer.getContentPane().getMousePosition() != null)
					point = viewer.getContentPane().getMousePosition();
				else
					point = new Point(-1,-1);
			}
			else
				System_Out_Display.addSaveError("Interactive slave : no images received");
		}
		return point;
	}

	public void removeViewer(InteractiveViewer viewer) {
		// Removing through values() drops every session entry mapped to this viewer, whatever its
		// key.
		this.viewersList.values().remove(viewer);
	}

	/**
	 * Notify listeners when interactivity is enabled/disabled.
	 *
	 */
	protected void fireInteractiveAvailabilityChanged( boolean availabilty )
	{
		// The flag argument is not passed on. Listeners must read isAvailable() from the source.
		this.getEventProducer( ).fireEvent( new InteractivityAvailabilityEvent( this ) );
	}

	/** Sends the availability request asked by the user and starts or stops the periodic resending of it. */
	public void setInteractivityAskedByUser( boolean availability, String phone, boolean silent )
	{
		// newStatus is the state the server reports, not the requested one. The pending request
		// and the timer follow that state.
		boolean newStatus = this.sendAvailabilityRequest( null, availability, phone, silent );
		if( newStatus )
		{
			this.phoneOfUserThatRequestedInteractivity = phone;
			this.userInstanceThatRequestedInteractivity = thisLorratecApplication.getCurrentUserInstance( );

			if( this.checkInteractivityTimerTask == null )
			{
				this.checkInteractivityTimerTask = new CheckInteractivityTimerTask( );
				// The first resend is fixed at 3 minutes. Later ones use
				// checkInteractivityTimerDelay as it stands when scheduling happens. Changes to
				// the delay from later answers do not reach an already scheduled task.
				checkInteractivityTimer.schedule( this.checkInteractivityTimerTask, 180000, this.checkInteractivityTimerDelay ); // 180000 ms = 3 minutes
			}
		}
		else
		{
			this.phoneOfUserThatRequestedInteractivity = null;
			this.userInstanceThatRequestedInteractivity = null;
			if( this.checkInteractivityTimerTask != null )
			{
				this.checkInteractivityTimerTask.cancel( );
				this.checkInteractivityTimerTask = null;
			}
		}
	}

	/**Send a request to the interactivity server to change availability status
	 * @param momo - the momo that need to be used to send request.
	 * @param availability
	 * @param phone
	 * @param silent set to true to avoid popups when failed (used to silently call this method after a momo open/close event).
	 * @return a boolean indicating whether interactivity is on after performing this action.
	 */
	private boolean sendAvailabilityRequest( final momo momo, boolean availability, String phone, boolean silent )
	{
		// Group logins cannot be available: the answer is false and no message is sent.
		if( thisLorratecApplication.getCurrentUserInstance() == null )
		{
			System_Out_Display.addSaveError( "Interactivity is only available for user instances and not user groups." );
			return false;
		}

		// This local variable shadows the field. The field changes only through startInteractive
		// or stopInteractive.
		boolean isAvailable = false;
		try {
			// Need to register this instance on master interactive
			System_Out_Display.addSaveMsg("Ask for set availability " + (availability ? "on" : "off"));

			// Send set availabilty message
			DMManager dm = DMManager.getBrowserDMManager();

			Message answer;
			// Interactive slave need to start its RMI listener to wait message from interactive master
			startRemoteServer();

			// Build and send event to interactive server
			InteractiveUser user = getMyUser( );
			user.setName( thisLorratecApplication.getCurrentUserInstance().getName() );
			user.setPhone( phone );
			Object msg = new InteractiveSetAvailabilityMessage( user, availability, true );

			//if momo is null or disconnected or silent isn't set, use standard procedure (not silent way).
			if( silent && momo != null && momo.isConnectionAvailable() )
				answer = momo.sendMessage( msg );
			else
				answer = dm.sendMessageAndRetryOnce( msg, false );

			if( !answer.isEmpty( ) && answer.first() instanceof ErrorMessage )
			{
				String message = ( (ErrorMessage)answer.first( ) ).getMessage( );
				System_Out_Display.addSaveError( "InteractiveSetAvailablility: server returned an error :" + message );
				if( !silent )
					LorratecDialog.errorDialog( Language.translate( "Interactive set availablility" ), thisLorratecApplication.getReferenceFrame() );
			}
			else if( !answer.isEmpty( ) && answer.first() instanceof NoInteractivityServerMessage )
			{
				// The local flag is still false at this point, so this warning dialog never shows.
				if( isAvailable )
				{
					String message = ( (NoInteractivityServerMessage)answer.first() ).getMessage( );
					System_Out_Display.addSaveError( "InteractiveSetAvailablility: server returned an warning message :" + message );
					LorratecDialog.errorDialog( thisLorratecApplication.getReferenceFrame(),
						Language.translate( "Interactive set availablility" ),
						Language.translate( "Server can't manage interactivity" )
							+ "\n(" + Language.translate( "no interactivity configured on your server" ) + ")" );
				}
			}
			else if( ! answer.isEmpty( ) )
			{
				// A normal answer is Boolean availability, optionally followed by a Long resend
				// delay in milliseconds. Any other type throws a ClassCastException, which the
				// generic catch handles.
				isAvailable = (Boolean) answer.first();
				if( answer.size() >= 2 )
				{
					this.checkInteractivityTimerDelay = (Long) answer.get( 1 );
				}
			}
			else
			{
				isAvailable = false;
			}

			System_Out_Display.addSaveMsg( "Set availability : " + isAvailable );

			// Interactive start or stop
			if (isAvailable)
				startInteractive();
			else
				stopInteractive();

			return isAvailable;
		} catch (RemoteException e) {
			System_Out_Display.addSaveError(e);
			if( !silent && availability )
				LorratecDialog.errorDialog( thisLorratecApplication.getReferenceFrame(),
										   Language.translate( "Error" ),
										   Language.translate( "Interactive set availablility failed. Impossible to contact server." ) );
		}
		catch( LoginCancelException lce )
		{
			System_Out_Display.addSaveMsg( "Login canceled by user" );
		}
		catch( Exception e )
		{
			System_Out_Display.addSaveError( e );
			if( !silent )
				LorratecDialog.errorDialog( Language.translate( "Error" ), thisLorratecApplication.getReferenceFrame() );
		}
		finally
		{
			// Listeners are notified on every path, even on failure, with the field's current
			// value.
			fireInteractiveAvailabilityChanged( this.isAvailable );
		}
		// Reached only after an exception, so every failure counts as not available.
		return false;
	}

	/** Start Remote interactive server*/
	private void startRemoteServer()
	{
		// The server is built once and kept for all later requests, even after availability is
		// turned off.
		if (remoteServiceServerManager == null)
		{
			try
			{
				// Load and check interactivityPort

				int port = -1;
				String propertyName = "interactivityPort";

				// When the property is "anonymous" or invalid, port stays -1 and the manager picks
				// a port itself.
				if( ! "anonymous".equalsIgnoreCase( thisLorratecApplication.getProperties( propertyName ) ) )
				{
					try
					{
						port = thisLorratecApplication.getIntProperty( propertyName, -1 );
						if( port > 0 )
						{
							System_Out_Display.addSaveMsg( "Interactivity port defined in \"" + propertyName + "\" property:" + port );
						}
					}
					catch( LorratecProperties.PropertyNumberFormatException prope )
					{
						System_Out_Display.addSaveError( prope );
					}
				}

				// test that this port is different to the epr port if defined.
				int eprPortNumber = -1;
				if ( port > 0 )
				{
					try {
						eprPortNumber = thisLorratecApplication.getIntProperty( "EPRPortNumber", -1 );
						// The interactivity port may not equal the EPR port, so a clash falls back
						// to an anonymous port.
						if ( port == eprPortNumber ) {
							System_Out_Display.addSaveMsg( "InteractivityPort defined with the same value as the 'EPRPortNumber'. This won't work. Using 'anonymous' port instead" );
							port = -1;
						}
					}
					catch( LorratecProperties.PropertyNumberFormatException prope )
					{
						System_Out_Display.addSaveError( prope );
					}
				}

				remoteServiceServerManager = new RemoteServiceServerManager( port );

				myUser.setIp(InetAddress.getLocalHost().getHostAddress( ) );
				// The published port can be -1. This happens when the manager picked the port
				// itself.
				myUser.setPort( port );
				myUser.setRemoteServer( remoteServiceServerManager.getRemoteServer( ) );

				remoteServiceServerManager.registerRemoteServiceHandler
				(
					InteractiveImageMessage.class,
					new RemoteServiceHandler()
					{
						public Object handleMessage(RemoteServiceMessage message)
						throws Exception
						{
							return InteractiveSlave.this.processImage( (InteractiveImageMessage)message );
						}
					}
				);

				remoteServiceServerManager.registerRemoteServiceHandler
				(
					InteractiveEndMessage.class,
					new RemoteServiceHandler()
					{
						public Object handleMessage(RemoteServiceMessage message)
						throws Exception
						{
							InteractiveSlave.this.stopInteractiveSession( (InteractiveEndMessage)message);
							return true;
						}
					}
				);
			}
			catch( UnknownHostException | RemoteException uhe )
			{
				System_Out_Display.addSaveError( uhe );
			}
		}
	}

	/**
	 * Only showing viewers are recorded, so setViewersMaximisation restores just the viewers this
	 * method minimized.
	 */
	public void setViewersMinimization() {
		Viewer viewer;

		// Retrieve list of currently open viewers
		List<Viewer> vList = ViewerManager.getViewerList();

		for (Iterator<Viewer> iter = vList.iterator(); iter.hasNext();) {
			viewer = iter.next();
			if (viewer.isShowing()) {
				vViewerMinimized.add(viewer);
				viewer.setState(Frame.ICONIFIED);
			}
		}
	}

	public void setViewersMaximisation() {
		for (Iterator<Viewer> iter = vViewerMinimized.iterator(); iter.hasNext();) {
			Viewer v = iter.next();
			v.setState(Frame.NORMAL);
		}
		// The list is cleared so the same viewers are not restored twice by a later call.
		vViewerMinimized.clear();
	}

	public DefaultEventProducer getEventProducer()
	{
		return this.eventProducer;
	}

	/** Resends the interactivity request of the user that asked for it, if that user is still the current one. */
	private void checkInteractivityOnServer( momo momo )
	{
		// This runs on the timer thread as well as from momo events.
		BorneGUI bg = (BorneGUI)ViewerManager.getReferenceBrowser( );
		if( bg == null )
			return;

		DMManager dm = bg.getDMManager( );
		if( dm == null )
			return;

		if( momo == null )
			momo = dm.getMomo();
		if( momo == null )
			return;

		if( this.userInstanceThatRequestedInteractivity == null || this.phoneOfUserThatRequestedInteractivity == null )
			return;

		if( thisLorratecApplication.getCurrentUserInstance() == null )
			return;

		// A user switch drops the pending request without cancelling the timer task. Later runs
		// then return early.
		if( ! thisLorratecApplication.getCurrentUserInstance().getId().equals( this.userInstanceThatRequestedInteractivity.getId() ) )
		{
			this.userInstanceThatRequestedInteractivity = null; // the requesting user is no longer the current one: stop resending.
			this.phoneOfUserThatRequestedInteractivity = null;
			return;
		}

		System_Out_Display.addSaveMsg( "Send interactivity request" );
		this.sendAvailabilityRequest( momo, true, this.phoneOfUserThatRequestedInteractivity, true );
	}

	/** A Timertask that calls the method {@link InteractiveSlave#checkInteractivityOnServer(momo)} to
	 * send a message to interactivity server asking for interactivity (that is also called interactive availability). */
	private final class CheckInteractivityTimerTask
	extends TimerTask
	{
		/**
		 * Passing null makes checkInteractivityOnServer use the momo of the reference browser's
		 * DMManager.
		 */
		public void run( )
		{
			InteractiveSlave.this.checkInteractivityOnServer( null );
		}
	}

}
