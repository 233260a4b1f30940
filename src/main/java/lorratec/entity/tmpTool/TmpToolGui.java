/*
 * Builds and drives the tool's Swing window: a status line fed by a queue listener, a session
 * table with a progress column and a right-click menu, and Log, Info, Exit and Restart buttons.
 * The constructor reads the font size, builds the widgets in basicGraphicalConstructor, then
 * registers the listener with the tool. Exit and restart both go through onExit, which asks the
 * user and then either closes at once through closeApplication or asks the tool to stop after its
 * last job. closeApplication unregisters the table model and the listener before telling the tool
 * to close.
 */
package lorratec.entity.tmpTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import lorratec.awt.AbstractFrame;
import lorratec.awt.MinimizedEntity;
import lorratec.awt.ScreenUtilities;
import lorratec.entity.tmp.QueueManagerInterface;
import lorratec.entity.tmr.LorratecBrowserAbstractTableModel;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class TmpToolGui extends JFrame implements ActionListener
{

  IPublishTool	  exportTool;
  tmpTool             tool;
  /**
   * Created in basicGraphicalConstructor and also installed as sessionsTable's model;
   * closeApplication casts that same model to IPublishToolListener when unregistering it.
   */
  private SessionTableModel tableModel;
  private static int DEFAULT_FONT_SIZE = 12;
  /**
   * Read from the "fontSize" property; a value below 4 or one that cannot be parsed falls back to
   * 12.
   */
  private int                 fontSize = DEFAULT_FONT_SIZE;

  public TmpToolGui( tmpTool tool )
  {
    this.tool = tool;
    exportTool = tool.getExportTool();
    try
    {
      // Integer.valueOf throws on null or non-numeric text, and the Throwable catch below maps
      // that to the default; for example "abc" gives 12, and "3" parses but is below 4, so it also
      // gives 12.
      fontSize = Integer.valueOf(thisLorratecApplication.getProperties("fontSize")).intValue();
      if (fontSize < 4){ fontSize = DEFAULT_FONT_SIZE; }
    }
    catch (Throwable t)
    { fontSize = DEFAULT_FONT_SIZE; }


    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    setTitle("Tool:"
      +thisLorratecApplication.getProperties("lorratecName")
      + " "
      + thisLorratecApplication.getFullJarInfoVersionNumber());

    // Must run before the listener is registered, because notifyNewState writes to statusLabel,
    // which is created in this call.
    basicGraphicalConstructor();
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    try
    {
      toolListener = new QueueManagerInterface()
      {
        public void notifyNewState(String TMPToolLorratecName, int state, Vector messages )throws RemoteException
        {
          boolean isExiting = tool.isExiting;
          // The exiting flag takes priority; otherwise state 0 shows Idle, 2 shows Error and any
          // other value shows Busy, so state 1 gives "Busy".
          final String text = isExiting ? "Exiting" :( state == 0 ? "Idle" : state == 2 ? "Error" : "Busy");
          // The label is changed on the Swing event thread; text is final so the anonymous
          // Runnable can capture it.
          SwingUtilities.invokeLater( new Runnable()
            {
              public void run()
                {
                  statusLabel.setText( text );
                }
            });
        }
        public void notifyMediaFinished(String mediaID, Vector elIds ) throws RemoteException
        {
        }
        public void notifyMediaFailed(String mediaID, String reason ) throws RemoteException
        {
        }
        public void notifyMediaSubStatus( String mediaID, String subStatus, int perc ) throws RemoteException
        {
        }
      };
      // If registration throws RemoteException, the exception is swallowed and the status label
      // stays empty.
      tool.addListener( toolListener );
    }
    catch (RemoteException re)
    {
    }
    thisLorratecApplication.registerDynamicProperty("forceAnonymization");
  }

  /**
   * Field initializers run before the constructor body, so actionsPanel and sessionsTable already
   * exist when basicGraphicalConstructor uses them, and the null initializer of toolListener does
   * not overwrite the listener assigned in the constructor.
   */
  private JPanel             actionsPanel = new JPanel();
  private JTable		sessionsTable = new TmpToolTable();
  private JButton		    exitButton;
  private JButton		    showLogButton;
  private JButton               showInfoButton;
  private JButton		    restartButton;
  
  private JLabel statusLabel;
  private QueueManagerInterface toolListener = null;

  private void basicGraphicalConstructor()
  {
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e) { onExit(false); }
    });
    // Closing the window does not dispose the frame; the window listener above sends the close box
    // through onExit(false), where the user can still cancel.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    int[] bounds = null;
    try
    {
      // The property is split on commas into x, y, width and height, the order setBounds uses
      // below; a parse failure is logged and leaves bounds null.
      bounds = LorratecBrowserAbstractTableModel.getIntArrayFromList(thisLorratecApplication.getProperties("applicationBounds"), ",");
    }
    catch (Exception e)
    {
      System_Out_Display.addSaveError("TMPCGUI.basicGraphicalConstructor: loading \"applicationBounds\" property: " + e.toString());
    }
    // Default placement is 20 pixels in from the top-left corner of the browser screen, at 750 by
    // 300; a corner at (1920, 0) gives the frame origin (1940, 20).
    if (bounds == null)
    {
      ScreenUtilities.getOneScreenSize();
      int numberOfScreen = ScreenUtilities.getBrowserScreenNumber();
      Point corner = ScreenUtilities.getScreenLeftCorner(numberOfScreen);
      bounds = new int[4];
      bounds[0] = corner.x+20;
      bounds[1] = corner.y+20;
      bounds[2] = 750;
      bounds[3] = 300;

    }
    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);

    JPanel mainPane = new JPanel( new BorderLayout(10,10) );
    getContentPane().add(mainPane);
    mainPane.setBorder( BorderFactory.createEmptyBorder(5,5,5,5) );

    JPanel statusPane = new JPanel();
    statusPane.setBorder( BorderFactory.createLoweredBevelBorder() );
    statusPane.add( new JLabel( "Status : ") );
    statusLabel = new JLabel("");
    statusPane.add( statusLabel );
    mainPane.add( "North", statusPane );

    JScrollPane sessionsPane = JTable.createScrollPaneForTable(sessionsTable);
    // The model is set after the scroll pane wraps the table, and setColumnWidth runs after
    // setModel so the model's columns exist when widths are applied.
    tableModel=new SessionTableModel(tool, sessionsTable);
    sessionsTable.setModel(tableModel);
    tableModel.setColumnWidth();
    sessionsTable.setDefaultRenderer(String.class, new TmpToolCellRenderer());
    // Column 7 holds SessionProgressModel values and is drawn as progress bars; this has to follow
    // setModel because the columns come from the model.
    sessionsTable.getColumnModel().getColumn( 7 ).setCellRenderer( new ProgressTableCellRenderer() );
    mainPane.add("Center", sessionsPane);
    showLogButton = new JButton("Log");
    showLogButton.addActionListener(this);
    actionsPanel.add(showLogButton);
    showInfoButton = new JButton("Info");
    showInfoButton.addActionListener(this);
    actionsPanel.add(showInfoButton);
    exitButton = new JButton("Exit");
    exitButton.addActionListener(this);
    actionsPanel.add(exitButton);

    restartButton = new JButton("Restart");
    restartButton.addActionListener(this);
    actionsPanel.add(restartButton);
    
    mainPane.add("South", actionsPanel);
    AbstractFrame.setFrameIcon( this );

    // The listener checks for the popup trigger on both press and release, because platforms
    // differ on which of the two events carries it.
    MouseListener popupListener = new PopupListener();
    sessionsTable.addMouseListener(popupListener);

  }

  /* Exits the application from close box or main menu */
  protected void onExit( final boolean restart )
  {
    // The action is marked as user-made before any dialog, so it is set even when the user then
    // cancels.
    tool.setActionMadeByUser(true);
    if (tool.areSessionsInTreatment())
    {
      // rc is the index of the chosen button: 0 means now, 1 means after the last job, and any
      // other value, including a closed dialog, cancels.
      final int rc = LorratecDialog.forceDialog(
        restart ? Language.translate("Restarting") : Language.translate("Exiting"),
        Language.translate("Exit now and cancel currently busy jobs, or wait end of current jobs before exiting?"),
        restart ? Language.translate("Restart now") : Language.translate("Exit now"),
        restart ? Language.translate("Restart after last job") : Language.translate("Exit after last job"),
        Language.translate("Cancel"),
        this, lorratec.util.LorratecDialog.ICON_QUESTION );
      switch (rc)
      {
        case 0: // now
          // The restart choice is stored on the tool before closeApplication, so the tool's close
          // sees it.
          tool.setRestartAfterExiting( restart );
          closeApplication();
          break;
        case 1:       // wait 
          tool.exitAfterLastJob( restart );
          break;
        default: // cancel
          break;
      }
    }
    else
    {
      // With no session in treatment, a plain OK/Cancel confirmation is shown; OK (rc 0) still
      // goes through exitAfterLastJob rather than closing directly.
      final int rc =
        LorratecDialog.forceDialog(
        restart ? Language.translate("Restarting") : Language.translate("Exiting"),
        StringUtilities.formatMessage(
        Language.translate("Are you sure that you want to exit the {0} ?"),
        new String[]{ thisLorratecApplication.getReferenceEntity().getName() +
        ": " +
                      thisLorratecApplication.getUserIdentification().getDisplayedUserIdentification()
          }),
        Language.translate("OK"),
        Language.translate("Cancel"),
        this,	LorratecDialog.ICON_QUESTION);
      if (rc == 0) tool.exitAfterLastJob( restart );
    }
  }  
  
  /** Hides the window, unregisters the listeners and closes the tool. */
  protected void closeApplication()
  {

    // Hiding goes through the setVisible override below, which also hides the log display.
    setVisible(false);
    try {
      exportTool.unregisterListener( (IPublishToolListener)sessionsTable.getModel() );
      tool.removeListener( toolListener );
    }
    catch (Exception e) { System_Out_Display.addSaveError(e, "Error while unregistering" ); }
    tool.closeApplication();
  }

  public void onSessionCreated( Session session )
  {
    tableModel.onSessionCreated( session );
  }

  protected void onShowLog()
  {
    thisLorratecApplication.toggleSodVisible(this);
  }
  private void showPopupMenu( MouseEvent e )
  {
    // rowAtPoint returns -1 outside every row, and then no menu is shown; the menu acts on the
    // clicked row, not on the table selection.
    int row = sessionsTable.rowAtPoint(e.getPoint());
    if (row == -1) return;
    // info is final so the menu actions below can capture it; each action refers to the session
    // that was under the mouse when the menu opened.
    final SessionTableModel.SessionInfo info = tableModel.getSessionInfo(row);
    JPopupMenu popup = new JPopupMenu();

    JMenuItem cancelMenuItem = new JMenuItem("Cancel");
    cancelMenuItem.setEnabled(info.isCancelable());
    cancelMenuItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        info.cancelSession();
      }
    });
    popup.add(cancelMenuItem);

    JMenuItem mailThisResult = new JMenuItem("Mail result");
    mailThisResult.setEnabled( !info.isFinished );
    mailThisResult.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        tool.mailResult( info.id );
      }
    });
    popup.add(mailThisResult);


    JMenuItem mailNextResults = new JMenuItem("Mail next 5 results");
    mailNextResults.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Sets a counter on the tool; this is not tied to the clicked row.
        if (tool != null) { tool.sessionsToMail = 5; }
      }
    });
    popup.add(mailNextResults);


    popup.show(e.getComponent(), e.getX(), e.getY());
  }

  private void onShowInfo()
  {
    OnlineInfoGui.open(this);
  }

  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == exitButton) { onExit( false ); }
    else if (source == restartButton) { onExit( true ); }
    else if (source == showLogButton) { onShowLog(); }
    else if (source == showInfoButton) { onShowInfo(); }
  }
  /**
   * A single JProgressBar is reused for every cell in the column; each call installs that cell's
   * bounded range model before the bar is painted.
   */
  public static class ProgressTableCellRenderer extends JProgressBar
    implements TableCellRenderer
  {
    public ProgressTableCellRenderer()
    {
      setOpaque( true );
      setStringPainted( true );
    }

    public Component getTableCellRendererComponent(JTable table,
    Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
      SessionProgressModel model = (SessionProgressModel)value;
      if (getModel() != model) { setModel( model.getBoundedRangeModel() ); }
      // The background is copied from the table so the bar blends in; the selection and focus
      // arguments are ignored.
      setBackground( table.getBackground() );
      return this;
    }
  }

  class PopupListener extends MouseAdapter
  {

    public void mousePressed(MouseEvent e)
    {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e)
    {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e)
    {
      if (e.isPopupTrigger())
      {
        showPopupMenu(e);
      }
    }
  }


  /**
   * Hiding this frame also hides the log display that onShowLog toggles.
   */
  public void setVisible( boolean v )
  {
    super.setVisible(v);
    if (!v ) { thisLorratecApplication.setSodVisible( false ); }
  }
  
  /**
   * Passes the call on to the MinimizedEntity singleton when one exists, and does nothing
   * otherwise.
   */
  public void deactivate()
  {
      MinimizedEntity me = MinimizedEntity.getInstance();
      if ( me != null )
      {
    	  me.deactivate();
      }
    
  }

}
