/*
 * A dialog that shows every layout preset from the preset manager as an icon button in a
 * five-column grid inside a vertical-only scroll pane. Choosing a button sets that preset as the
 * default and disposes this dialog. The "Manage..." button opens a PresetsDialog on the same
 * manager, and when that dialog closes the grid is rebuilt so it shows the current presets.
 * initDialog must build the grid and the button panel before it sizes the window, because the
 * final size is read from their preferred sizes.
 */
package lorratec.om.image.dicomprint.ui.layout;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lorratec.awt.AbstractDialog;
import lorratec.om.image.Info;
import lorratec.om.image.PresetsDialog;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.util.Language;

public class DicomPrintLayoutDialog extends AbstractDialog
{

    private static final int NUMBER_COLUMNS = 5;
    private static final int GAP = 20;
    private static final double ZOOM_FACTOR = 1.5;
    private FilmerWindow owner;
    private JPanel panel = new JPanel();
    private JScrollPane scrollPane = new JScrollPane( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

    public DicomPrintLayoutDialog( FilmerWindow owner )
    {
        super( owner, Language.translate( "Filmer layouts" ) );
        this.owner = owner;
    }

    @Override
    protected void initDialog()
    {
        // The scroll pane goes into mainPanel first; the grid panel becomes its viewport once it
        // is built.
        mainPanel.add( scrollPane );
        buildMainPanel();
        scrollPane.setViewportView( panel );
        buildButtonPanel();

        // 20 = GAP
        setPreferredSize( new Dimension( 700, Math.min( 700,
                getPreferredSize().height + GAP + buttonsPanel.getPreferredSize().height ) ) );
    }

    private void buildMainPanel()
    {
        List<Info> presets = DicomPrintLayoutPresetManager.getPresetManager().getAllPreset();
        // Rows are ceil(n / 5); for example, 12 presets give ceil(2.4) = 3 rows of 5. With no
        // presets this gives 0 rows, which GridLayout accepts because the column count is nonzero.
        panel.setLayout( new GridLayout( (int) Math.ceil( presets.size() * 1.0 / NUMBER_COLUMNS ), NUMBER_COLUMNS,
                20, 20 ) );
        panel.setBorder( BorderFactory.createEmptyBorder( 20, 20, 20, 20 ) );

        for ( Info preset : presets )
        {
            // Every preset the manager returns must be a DicomPrintLayoutInfo, or this cast throws
            // ClassCastException.
            DicomPrintLayoutInfo layoutPreset = (DicomPrintLayoutInfo) preset;
            DicomPrintLayoutButton button = new DicomPrintLayoutButton( layoutPreset, owner, () ->
            {
                dispose();
            } );
            panel.add( button );
        }

        // The preferred size is the minimum size enlarged 1.5 times, so 400x200 becomes 600x300,
        // which gives the icons room. Horizontal scrolling is disabled.
        Dimension minimumSize = panel.getMinimumSize();
        panel.setPreferredSize( new Dimension( (int) Math.round( minimumSize.getWidth() * ZOOM_FACTOR ),
                (int) Math.round( minimumSize.getHeight() * ZOOM_FACTOR ) ) );
    }

    private void buildButtonPanel()
    {
        buttonsPanel.setLayout( new FlowLayout( FlowLayout.TRAILING ) );
        JButton manageButton = new JButton( Language.translate( "Manage" ) + "..." );
        manageButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                PresetsDialog dlg = new PresetsDialog( owner, Language.translate( "Manage Filmer Layouts" ),
                        DicomPrintLayoutPresetManager.getPresetManager() );
                dlg.addWindowListener( new WindowAdapter()
                {
                    @Override
                    public void windowClosed( WindowEvent e )
                    {
                        super.windowClosed( e );
                        // windowClosed fires once the manage dialog is disposed, so the presets
                        // are reloaded after any edits made there.
                        refresh();
                    }
                } );
                dlg.setDisplayDefaultButton( false );
                dlg.setVisible( true );
            }
        } );
        buttonsPanel.add( manageButton );
    }

    private void refresh()
    {
        // The old buttons must be removed first, because buildMainPanel only adds buttons and
        // would otherwise duplicate them.
        panel.removeAll();
        buildMainPanel();
        revalidate();
        repaint();
    }
}
