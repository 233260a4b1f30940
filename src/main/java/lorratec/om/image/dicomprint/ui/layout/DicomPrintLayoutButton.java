/*
 * A button that shows a layout preset's icon, with the preset's name as its tooltip. A click makes
 * that preset the default in the preset manager for the owner frame, and only then runs the
 * supplied callback.
 */
package lorratec.om.image.dicomprint.ui.layout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

public class DicomPrintLayoutButton extends JButton
{

    DicomPrintLayoutInfo layoutPreset;

    public DicomPrintLayoutButton( DicomPrintLayoutInfo layoutPreset, JFrame owner, Runnable runnable )
    {
        this.layoutPreset = layoutPreset;
        setIcon( layoutPreset.getIcon() );
        addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The default is stored before the callback runs, so a callback that closes the
                // dialog acts after the choice is recorded.
                DicomPrintLayoutPresetManager.getPresetManager().setDefaultPreset( layoutPreset.getName(), owner );
                runnable.run();
            }
        } );
        setToolTipText( layoutPreset.getName() );
    }

}
