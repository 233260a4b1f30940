/*
 * A mammography variant of the DICOM print dialog that overrides two hooks of the base dialog. It
 * builds a left-aligned, titled light box panel holding a "Standard"/"Mammo" combo, and it picks
 * "Mammo" when DicomUtilities.isMG reports the study's images. It also offers real size as an
 * image size choice.
 */
package lorratec.om.image.dicomprint.ui.component.mammo;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.ui.component.DicomPrintDialog;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;

public class MammoDicomPrintDialog extends DicomPrintDialog
{

    public MammoDicomPrintDialog( ImageWindow window )
    {
        super( window );
    }

    @Override
    protected void createLightboxPanel( JPanel panel )
    {
        JPanel lightboxPanel = new JPanel();
        panel.add( lightboxPanel );
        lightboxPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
        lightboxPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(),
                Language.translate( "Light box" ) ) );
        lightboxPanel.setLayout( new FlowLayout( FlowLayout.LEFT ) );
        JLabel lightboxLabel = new JLabel( Language.translate( "Light box type" ) + ":" );

        lightboxPanel.add( lightboxLabel );
        // The combo is stored with setLightboxCombo and read back through getLightboxCombo, so the
        // preselection below acts on this same instance.
        setLightboxCombo( new JComboBox<>( new String[] { "Standard", "Mammo" } ) );
        lightboxPanel.add( getLightboxCombo() );

        // The first item, "Standard", stays selected unless this check holds.
        if ( DicomUtilities.isMG( getStudy().getDicomStudy().getImages() ) )
        {
            getLightboxCombo().setSelectedItem( "Mammo" );
        }
    }

    @Override
    protected void addImageSizePossibilities( List<PrintedImageSize> items )
    {
        // Only REAL_SIZE is appended; any entries already in the list are kept.
        items.add( PrintedImageSize.REAL_SIZE );
    }

}
