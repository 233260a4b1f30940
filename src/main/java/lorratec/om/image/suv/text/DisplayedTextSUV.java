/*
 * Abstract base for the SUV overlay text items that an image slice shows in one of its corners.
 * Subclasses supply only getText. This class decides when the text may appear: isValid checks
 * viewer, study and slice state, and isVisible checks the image and the activation flags. It also
 * adds a right-click menu of SUV actions. Its helpers read the SUV parameters of the viewer's best
 * SUV study and format numbers with one decimal.
 */
package lorratec.om.image.suv.text;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;

import javax.swing.JPopupMenu;

import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.suv.SUVComputingType;
import lorratec.om.image.suv.SUVParameters;
import lorratec.om.image.suv.measure.SUVData;

public abstract class DisplayedTextSUV extends DisplayedTextActor
{

    /**
     * One fractional digit, so 2.345 is shown as "2.3" and 12 as "12.0"; shared by all subclasses
     * through formatNumber.
     */
    private static final DecimalFormat formater = new DecimalFormat("0.0");
    /**
     * Unit suffix that subclasses append after a formatted SUV value.
     */
    protected static final String SUV_UNIT = "SUV";

    public DisplayedTextSUV(final ImageSlice imageSlice,
                            final DisplayedTextList.Corner corner)
    {
        // Defaults the display priority to 0.
        this(imageSlice, corner, 0f);
    }

    public DisplayedTextSUV(final ImageSlice imageSlice,
                            final DisplayedTextList.Corner corner,
                            final float priority)
    {
        super(imageSlice, corner, priority);
    }

    @Override
    public void setCurrent(final boolean isCurrent)
    {
        super.setCurrent(isCurrent);
        // Repaints the whole viewer so the change of current state is drawn at once rather than on
        // the next paint.
        this.getImageSlice().getImageSliceViewer().repaint();
    }

    @Override
    public boolean isValid()
    {
        // Checks run in order and the first failure hides the text; the parent's own validity
        // comes first.
        final boolean valid = super.isValid();
        if (!valid)
            return false;

        final ImageSliceViewer imageSliceViewer = this.getImageSlice().getImageSliceViewer();
        // No viewer, no window parameters, or mammography mode all rule out SUV text.
        if ((imageSliceViewer == null) || (imageSliceViewer.getImageWindowParam() == null) || (imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO))
            return false;

        // Only show SUV if SUV correctly initialized
        if (!imageSliceViewer.isSUVValid())
            return false;


        if ((this.getImageSlice() == null) || (this.getImageSlice().getCurrentDisplayedStudy() == null)
            || (this.getImageSlice().getCurrentDisplayedStudy().getDicomStudy() == null))
            return false;

        // We must have a study with SUV params available
        if (!this.getImageSlice().getCurrentDisplayedStudy().getDicomStudy().isSUVStudy())
            return false;

        // Only show SUV Text if the detailed information is available
        if (!this.getImageSlice().isDetailedTextDisplayed())
            return false;

        if (this.getImageSlice().specialPaintMode)
            return true;
        return true;
    }

    @Override
    public boolean isVisible()
    {
        // Unlike isValid, this depends on user-facing switches: a real (non-pseudo) DICOM image,
        // SUV enabled for the viewer, and SUV activated on this slice.
        final ImageSliceViewer imageSliceViewer = this.getImageSlice().getImageSliceViewer();

        // Only show SUV if we have a non-pseudo dicom image
        if ((this.getImageSlice().getDicomImage() == null) || (this.getImageSlice().getDicomImage().isPseudo()))
            return false;

        // Global activation for the viewer
        if (!imageSliceViewer.isSUVEnabled())
            return false;

        if (!this.imageSlice.isSUVActivated())
            return false;

        return true;
    }

    @Override
    public MouseListener getMouseListener()
    {
        // A new listener is built on each call; both press and release are handled because Swing
        // reports the popup trigger on press on some platforms and on release on others.
        return new MouseAdapter()
        {
            @Override
            public void mousePressed(final MouseEvent e)
            {
                // An event already consumed by another handler is ignored, so two menus never open
                // for one click.
                if (e.isConsumed())
                    return;

                if (e.isPopupTrigger())
                    DisplayedTextSUV.this.onPopup(e);
            }

            @Override
            public void mouseReleased(final MouseEvent e)
            {
                if (e.isConsumed())
                    return;

                if (e.isPopupTrigger())
                    DisplayedTextSUV.this.onPopup(e);
            }
        };
    }

    private void onPopup(final MouseEvent e)
    {
        final JPopupMenu menu = new JPopupMenu();

        // The semicolon-separated ids name the SUV action entries to add; the viewer's action
        // registry decides which of them actually reach the menu.
        this.getImageSlice().getImageSliceViewer().getActions()
                .addActionsToMenu(menu, "SuvTypeActionGroup;SUVEdit;SUVAddToMeasureMgt;AddSUVToMeasureTracker");
        // The event is consumed and the menu shown only if at least one action was added, so an
        // empty menu never appears.
        if (menu.getComponentCount() > 0)
        {
            e.consume();

            // Places the menu under the text's bottom-left corner in the slice's coordinates;
            // bounds at (10, 20) with height 15 give a menu at (10, 35).
            final Point location = this.getBounds().getLocation();
            location.y += this.getBounds().height;
            menu.show(this.getImageSlice(), (int) location.getX(), (int) location.getY());
        }
    }

    protected SUVData getCurrentSUVData()
    {
        // Returns null whenever the SUV parameters cannot be reached; getText implementations must
        // handle that.
        final SUVParameters suvParams = this.getSUVParams();
        if (suvParams == null)
            return null;
        return suvParams.getCurrentSUVValues();
    }

    protected SUVComputingType getCurrentSUVComputingType()
    {
        final SUVParameters suvParams = this.getSUVParams();
        // Without parameters the default computing type is reported, so the selected-type mark
        // still follows a defined rule.
        if (suvParams == null)
            return SUVParameters.DEFAULT_SUV_COMPUTING_TYPE;

        return suvParams.getSelectedSUVComputingType();
    }

    /**
     * Walks slice, viewer, the viewer's best SUV study and its DICOM study, returning null at the
     * first missing link.
     */
    private SUVParameters getSUVParams()
    {
        if (this.getImageSlice() == null)
            return null;

        if (this.getImageSlice().getImageSliceViewer() == null)
            return null;

        final DisplayedStudy suvStudy = this.getImageSlice().getImageSliceViewer().getBestSUVDisplayedStudy();
        if (suvStudy == null)
            return null;
        if (suvStudy.getDicomStudy() == null)
            return null;
        return suvStudy.getDicomStudy().getSUVParam();
    }

    /**
     * Formats with the shared one-decimal pattern.
     */
    protected static String formatNumber(double number)
    {
        return DisplayedTextSUV.formater.format(number);
    }

}
