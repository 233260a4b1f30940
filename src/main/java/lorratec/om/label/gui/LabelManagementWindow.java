/*
 * A modal dialog listing, by category, the labels the current user may manage, with a create
 * button and an editing hint. updateLabelList rebuilds the content. With extra management allowed
 * it shows every available label. Otherwise it shows the user's private labels, plus public and
 * role labels when arePublicLabelsAdminAllowed is true. The list reloads when the panel reports an
 * add or remove, and while the window is shown it also reloads on each LabelManagementEvent from
 * ClientLabelManager. That listener is attached and detached in setVisible.
 */
package lorratec.om.label.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.AbstractDialog;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.actions.Action;
import lorratec.entity.tmr.actions.label.CreateLabelAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserRole;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelManagementEvent;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class LabelManagementWindow extends JDialog implements LabelManager,IEventListener
{
    // -------------------
    //  Instance fields
    // -------------------

	public static final String WINDOW_TITLE = Language.translate( "Label management" );

    /**
     * Used in buildGUI to position the dialog relative to the parent's bounds, so it must not be
     * null.
     */
    private Window parent;
    private LabelList labels;
    private CategorizedLabelListPanel labelsPanel;


  //---------------------
  //  CONSTRUCTORS
  //---------------------

    /**
	 * Creates a LabelManagementWindow.
	 * @param parent the parent window.
     */
	public LabelManagementWindow( Window parent )
	{
	    super( parent, WINDOW_TITLE );
	    this.parent = parent;

	    // The order matters: buildGUI creates labelsPanel, which updateLabelList then fills.
	    this.buildGUI();
		this.updateLabelList();
    } // end of LabelManagementWindow (constructor)


  //---------------------
  //  INITIALIZATIONS
  //---------------------
	/** Builds the GUI. */
	private void buildGUI()
	{
	    this.setModal( true );
	    Container container = this.getContentPane();
	    container.setLayout( new GridBagLayout() );

		// banner
		JLabel title = new JLabel( WINDOW_TITLE, ImageIconManager.getInstance().retrieveDefaultIcon( "label_32.png" ), JLabel.LEFT );
		title.setHorizontalAlignment( JLabel.LEFT );
		title.setFont( title.getFont().deriveFont( 20f ).deriveFont( Font.BOLD ) );
		title.setOpaque( true );
		title.setIconTextGap( 15 );
		title.setBackground( UIManager.getColor( "Lorratec.dialog.title.banner.background" ) );
		title.setForeground( UIManager.getColor( "Lorratec.dialog.title.banner.foreground" ) );
		title.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		GBC gbc = new GBC( 0, 0 ).setWeight( 1, 0 ).setAnchor( GBC.LINE_START ).setInsets( 10 ).setFill( GBC.HORIZONTAL );
		container.add( title, gbc );

		// controls panel: new label button
		JPanel controlsPanel = new JPanel();
		controlsPanel.setOpaque( false );
		controlsPanel.setLayout( new GridBagLayout() );
		gbc = new GBC( 0, 1 ).setWeight( 1, 0 ).setFill( GBC.HORIZONTAL ).setAnchor( GBC.PAGE_START ).setInsets( 10, 10, 10, 10 );
		container.add( controlsPanel, gbc );

		Action createAction = new CreateLabelAction( this, this.getOwner() );
		JButton createButton = new JButton( createAction );
		gbc = new GBC( 1, 0 ).setWeight( 0, 1 ).setAnchor( GBC.PAGE_END );
		controlsPanel.add( createButton, gbc );

		gbc = new GBC( 0, 0 ).setWeight( 1, 1 ).setFill( GBC.BOTH );
		controlsPanel.add( Box.createRigidArea( new Dimension( 5, 5 ) ), gbc );

		// labels panel
		this.labelsPanel = new CategorizedLabelListPanel( this, false, true, true );
	    // Registers this window as the panel's manager, so additions and removals it reports
	    // trigger labelAdded or labelRemoved and a full reload.
	    this.labelsPanel.setLabelManager( this );
	    // Only a starting value; the viewport resize listener below replaces it with the visible
	    // width.
	    this.labelsPanel.setMaxWidth( 500 );

		JScrollPane scroll = new JScrollPane( this.labelsPanel );
		scroll.getViewport().setOpaque( false );
		scroll.setBorder( null );
		scroll.getVerticalScrollBar().setBlockIncrement( 50 );
		scroll.getVerticalScrollBar().setUnitIncrement( 50 );
		// With no horizontal scrolling, the width limit set through setMaxWidth keeps the labels
		// inside the visible area.
		scroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		scroll.getViewport().addComponentListener( new ComponentAdapter() {
			@Override
			public void componentResized( ComponentEvent e )
			{
				// Each viewport resize sends the new visible width to the panel, so its layout
				// follows the window size.
				labelsPanel.setMaxWidth( scroll.getViewport().getSize().width );
			}
		} );

        gbc = new GBC( 0,2 ).setWeight( 1.0, 1.0 ).setFill( GBC.BOTH ).setAnchor( GBC.PAGE_START ).setInsets( 10,10,10,10 );
        container.add( scroll, gbc );

		// label
		JLabel legend = new JLabel( Language.translate( "Double click to edit a label or to rename a category" ) );
		legend.setFont( legend.getFont().deriveFont( Font.ITALIC ).deriveFont( 11f ) );
		gbc = new GBC( 0, 3 ).setWeight( 1.0, 0.0 ).setAnchor( GBC.CENTER );
		container.add( legend, gbc );

	    // Enter in the dialog triggers label creation.
	    this.getRootPane().setDefaultButton( createButton );
	    this.pack();

		Dimension screenDimension = LabelManagementWindow.computeMinimumDimension();
		// Uses the smallest screen: on 1920x1080 this gives max(750, 960) = 960 by 810, and on
		// 1280x1024 it gives max(750, 640) = 750 by 768.
		this.setPreferredSize( new Dimension( (int) Math.max( 750, screenDimension.getWidth() / 2 ),
			(int) ( screenDimension.getHeight() * 0.75 ) ) ); // width: half of the moitor, height: three quarter of the monitor
	    this.setMinimumSize( new Dimension( 500, 600 ) );

	    // Places the dialog relative to the parent's on-screen bounds.
	    AbstractDialog.positionRelativeToBounds( this, parent.getBounds() );
	}

	/**
	 * Computes the smallest dimension among all screens.
     */
	private static Dimension computeMinimumDimension()
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		Dimension retour = new Dimension();
		// Starts at Integer.MAX_VALUE, so each screen's current display mode can only shrink it.
		retour.setSize( Integer.MAX_VALUE, Integer.MAX_VALUE );
		for ( int i = 0; i < gs.length; i++ ) {
			retour.setSize( Math.min( retour.getWidth(), gs[i].getDisplayMode().getWidth() ),
				Math.min( retour.getHeight(), gs[i].getDisplayMode().getHeight() ) );
		}
		return retour;
	}

	/**
	 * Updates the label list
     */
	private void updateLabelList()
	{
		List<Label> labelsToAdd=new ArrayList<>();
		// Users with extra management rights get every available label; the other branch narrows
		// the list by ownership and role.
		if ( ClientLabelManager.getInstance().isLabelExtraManagementAllowed() ) { // The user can manage all the labels
			labelsToAdd.addAll(ClientLabelManager.getInstance().getAvailableLabels());
		} else {
			labelsToAdd.addAll(ClientLabelManager.getInstance().getAvailableLabels().getPrivateLabels(thisLorratecApplication.getCurrentUserInstance()));
			// Public and role labels are added only for admins or holders of the
			// public-label-administrator role.
			if(arePublicLabelsAdminAllowed()){
				labelsToAdd.addAll(ClientLabelManager.getInstance().getAvailableLabels().getPublicLabels());
				labelsToAdd.addAll(ClientLabelManager.getInstance().getAvailableLabels().getRoleLabel(thisLorratecApplication.getCurrentUserInstance()));
			}
		}
		// Rebuilt from scratch on every call, sorted by name, and handed to the panel, which
		// replaces what it showed.
		this.labels=new LabelList( VectorUtilities.sort( labelsToAdd, new LabelNameComparator() ) );
		this.labelsPanel.displayLabelList( this.labels );
	}

	public static boolean arePublicLabelsAdminAllowed(){
		ClientSession currentSession = ClientSessionManager.getCurrentSession();
		if ( currentSession == null ) {
			return false;
		}
		// A null admin flag counts as not admin; since && binds tighter than ||, the test reads
		// (isAdmin not null and true) or (user present and has the role).
		Boolean isAdmin = currentSession.isUserAdmin();
		if(isAdmin != null && isAdmin || (currentSession.getUserInstance() != null && currentSession.getUserInstance().hasRoleId(UserRole.PredefinedRole.PublicLabelAdministrator.getId()))){
			return true;
		}
		return false;
	}
	//---------------
	// of LabelManager
	//---------------
	/** @see LabelManager#labelAdded(Label) */
	public void labelAdded( Label label )
	{
		// Any add reloads the whole list instead of inserting the single label.
		this.updateLabelList();
	}

	/** @see LabelManager#labelRemoved(Label) */
	public void labelRemoved( Label label )
	{
		this.updateLabelList();
	}

	/** @see LabelManager#labelEdited(Label) */
	public void labelEdited( Label label )
	{
	}


	//---------------
	// of Window
	//---------------
	/** @see Window#setVisible(boolean) */
	public void setVisible( boolean visible )
	{
	  if ( visible )
	  {
		  // The listener is registered before super.setVisible, which blocks for this modal
		  // dialog, so events that arrive while it is open are received.
		  ClientLabelManager.getInstance().getEventProducer().addEventListener( this );
	  }
	  else
	  {
		  // Hiding the window detaches it, so a closed dialog stops reloading.
		  ClientLabelManager.getInstance().getEventProducer().removeEventListener( this );
	  }

	  super.setVisible( visible );
	}


	/** @see IEventListener#eventReceived(lorratec.util.event.Event) */
	public void eventReceived( Event event )
	{
		// Events may arrive off the event thread; updateLabelList touches Swing components, so it
		// is deferred with invokeLater.
		if ( event instanceof LabelManagementEvent ) {  // a label has been changed
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					updateLabelList();
				}
			} );
		}
	}
}
