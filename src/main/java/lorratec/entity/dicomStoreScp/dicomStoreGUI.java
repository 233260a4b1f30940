/*
 * Swing window for the DICOM store entity. The title combines the windowTitle property, the
 * store's port and its DICOM directory. The central area holds a single label that shows status
 * text pushed by the store. The window adds a button that toggles the store's verbose output and
 * changes its own caption to match. Exit and restart each ask for confirmation before calling
 * BasicEntity.
 */
package lorratec.entity.dicomStoreScp;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lorratec.awt.EntityGUI;
import lorratec.entity.BasicEntity;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

public class dicomStoreGUI extends EntityGUI
{
    dicomStoreScp myDicomStore = null;
    JLabel compressionLabel = null;
    private JButton button_showoutput;

    /** 
     * Constructeur
     */
    public dicomStoreGUI( dicomStoreScp storeScp )
    {
        super( 420, 150, 100, 100 );

        myDicomStore = storeScp;
        setTitle( thisLorratecApplication.getProperties( "windowTitle" )+
                  " ("+myDicomStore.getPort()+
                  ") : "+
                  myDicomStore.getDicomDir() );
        buildTheGUI();
    }

    /**
     * Guarded because the button exists only after getButtons has run.
     */
    void setButtonShowHideOutputText( String label )
    {
        if ( button_showoutput != null )
        {
            button_showoutput.setText( label );
        }
    }

    /**
     * Extends the parent's button list; each call creates a new button and replaces the field, so
     * the toggle caption follows the latest one.
     */
    protected Vector getButtons()
    {
        Vector buttons = super.getButtons();


        button_showoutput = new JButton( "Show output" );

        button_showoutput.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    doShowOutput();
                }
            }
        );

        buttons.addElement( button_showoutput );

        return buttons;
    }

    /**
     * Build the screen
     */
    private void buildTheGUI()
    {
        JPanel centralPanel = getExtendedPanel();

        centralPanel.setLayout( new BorderLayout() );
        compressionLabel = new JLabel();
        centralPanel.add( compressionLabel, "Center" );
    }

    /**
     * The update is posted to the Swing event thread with invokeLater, because the store calls
     * this from its worker threads; a null message clears the label. The label is created in
     * buildTheGUI from the constructor, so it exists before any call.
     */
    public void setSecondMessage( final String message )
    {
    	Runnable r = new Runnable()
        {
            public void run()
            {
                if ( message != null )
                {
                    compressionLabel.setText( message );
                }
                else
                {
                    compressionLabel.setText( "" );
                }
            }
        };
        SwingUtilities.invokeLater( r );
    }

    protected void doShowOutput()
    {
        // Flips the store's verbose flag, then reads it back to choose the button caption, for
        // example false to true gives "Hide Output".
        myDicomStore.setVerboseMode( !myDicomStore.getVerboseMode() );
        if ( myDicomStore.getVerboseMode() )
        {
            setButtonShowHideOutputText( "Hide Output" );
        }
        else
        {
            setButtonShowHideOutputText( "Show output" );
        }
    }

    protected void doExit()
    {
        int confirmation = LorratecDialog.forceDialog( Language.translate( "Exit" ),
                           StringUtilities.formatMessage(
                           Language.translate( "Are you sure that you want to exit the {0} ?" ),
                           new String[] { thisLorratecApplication.getReferenceEntity().getName() +
                                          ": " +
                                          thisLorratecApplication.getProfile().getLogin() } ),
                           Language.translate( "OK" ),
                           Language.translate( "Cancel" ),
                           thisLorratecApplication.getReferenceFrame(),
                           LorratecDialog.ICON_QUESTION );

        // The buttons are given as OK then Cancel, and a result of 1 returns without stopping the
        // entity.
        if ( confirmation == 1 )
        {
            return;
        }

        BasicEntity.getInstance().stop();
    }

    /**
     * Called when the user wants to restart an application
     */
    protected void doRestart()
    {
        int confirmation = LorratecDialog.forceDialog( Language.translate( "Exit" ),
                           Language.translate( "Are you sure that you want to restart the program ?" ),
                           Language.translate( "OK" ),
                           Language.translate( "Cancel" ),
                           thisLorratecApplication.getReferenceFrame(),
                           LorratecDialog.ICON_QUESTION );

        // As in doExit, a result of 1 means the second (Cancel) button was chosen and nothing is
        // restarted.
        if ( confirmation == 1 )
        {
            return;
        }

        BasicEntity.getInstance().restart();
    }

}
