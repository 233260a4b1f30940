/*
 * Decides what a single image tile of an image window shows and how it reacts to the user. It
 * registers the slice's actors, toggles or range-selects images, and converts between 2D image
 * points and 3D voxel positions inside a study's MPR image list. It also paints the slice number
 * and remark, and applies mammography side-by-side mirroring to the displayed images. A double
 * click switches the window between a single tile and its earlier layout. The 3D conversions
 * depend on the image's position in the MPR list, and computeImagePoint keeps that index cached
 * per displayed image.
 */
package lorratec.om.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lorratec.awt.ScreenUtilities;
import lorratec.om.image.enums.Side;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.volume.VolumeDetectionActor;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PixelPosition3D;

import telvetro.om.image.dynamic.DynamicImageWindow;

/**
 * Regular ImageWindow component. 
 * 
 */
public class ImageWindowSlice extends ImageSlice {

    /**
     * True if this image is being navigated by another slice
     */
    private boolean isNavigating;
    /**
     * Cache for computeImagePoint: the MPR list index of the image in mprImageOfIndex, recomputed
     * only when a different image object is displayed.
     */
    private dicomImage mprImageOfIndex;
    private Integer mprImageIndex;

    
    /**
     * Constructor
     * 
     */
    public ImageWindowSlice(ImageWindow iw) {
        super(iw);
        addActors();
    }

    
    /**
     * Add all default actors to this ImageSlice.
     * 
     * 
     */
    private void addActors() {
        // only add the navigation actor if the viewer allows it
        if (getImageSliceViewer().isNavigationActorAllowed()) {
            // The navigation actor is optional and depends on the viewer; the volume detection
            // actor below is always registered.
            getActorsList().addImageSliceActor(new ImageWindowNavigationActor());
        }
        getActorsList().addImageSliceActor(new VolumeDetectionActor());
    }

    
    /**
     * Accessor to the image window
     * 
     */
    public ImageWindow getImageWindow() {
        // The cast throws ClassCastException if the slice's viewer is not an ImageWindow.
        return (ImageWindow) getImageSliceViewer();
    }


    /**
     * perform select
     * With shift key pressed, all images between the last selected one and this one are selected.
     * 
     */
    public void selectImage() {

        // With Shift held, the window selects the range from its last selected slice number to
        // this one, and this image's own flag is not toggled.
        if (MouseToolsManager.checkIfPressed(lastClickModifiers, InputEvent.SHIFT_DOWN_MASK))
            getImageWindow().selectBetweenMargins(getImageWindow().getLastSelected(), getSliceParam().getSliceNumber());
        else {
            // Without Shift, the image's selected flag flips, and the window is told so it can
            // update its selection list.
            getDicomImage().setSelected(!getDicomImage().isSelected());

            // notify myImageWindow to add / remove the image from myImageWindow.getSelectedImages()
            getImageWindow().selectionChanged(getDicomImage());

            // repaint 
            repaint();

        }

        // keep track of what is currently selected
        getImageWindow().setLastSelected(getSliceParam().getSliceNumber());
    }


    /**
     * Set while another slice drives this one; onNavigationStopped clears the flag again.
     */
    public void onNavigationStarted() {
        isNavigating = true;
    }


    public void onNavigationStopped() {
        isNavigating = false;

        // The redraw re-reads the window when it runs, because a queued call may run after the
        // window is gone.
        Runnable runnable = new Runnable() {
            public void run() {
                if (getImageWindow() != null) {
                    getImageWindow().redrawInside();
                }
            };
        };

        // Swing painting belongs on the event dispatch thread, so calls from other threads are
        // queued there, and calls already on it redraw at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(runnable);
        } else {
            runnable.run();
        }
    }


    public boolean isNavigating() {
        return isNavigating;
    }


    public void setNavigating(boolean navigating) {
        isNavigating = navigating;
    }


    /**
     * Gives the voxel position of a point on this slice's image: x and y pass through, and z is
     * the image's index counted from the end of the MPR list. Non-volumetric studies throw, and an
     * image missing from the list gives null.
     */
    public PixelPosition3D computePixelPosition3D(ImagePoint imagePoint) {
        dicomImage image = getDicomImage();
        dicomImage[] mprDicomImages = image.getDicomStudy().getMprDicomImages(image);
        if (mprDicomImages == null || mprDicomImages.length == 0) {
            throw new IllegalArgumentException("Cannot compute voxel position on a non volumetric study");
        }
        int indexOf = ArrayUtilities.indexOf(image, mprDicomImages);
        if (indexOf < 0) {
            return null;
        }
        // Reverses the index so the last list entry is z = 0. For example, with 10 MPR images and
        // this image at index 2, z = 10 - 1 - 2 = 7.
        double z = mprDicomImages.length - 1 - indexOf;
        return new PixelPosition3D(imagePoint.getX(), imagePoint.getY(), z);
    }


    /**
     * Inverse of computePixelPosition3D for the currently displayed image. It returns a 2D point
     * only when the voxel lies on this slice's plane, and null otherwise.
     */
    public ImagePoint computeImagePoint(PixelPosition3D pixelPosition3D) {
        //**************************************************************************
        //* Get the currently displayed image
        //**************************************************************************
        dicomImage image = getCurrentDisplayedImage().getDicomImage();
        dicomImage[] mprDicomImages = image.getDicomStudy().getMprDicomImages(image);
        if (mprDicomImages == null || mprDicomImages.length == 0) {
            throw new IllegalArgumentException("Cannot compute voxel position on a non volumetric study");
        }
        //**************************************************************************
        //* Compute the index of the currently displayed image in the mpr list
        //**************************************************************************
        if (mprImageIndex == null || mprImageOfIndex == null || mprImageOfIndex != image) {
            // The image is compared by reference, so the linear indexOf search runs again only
            // after the displayed image object changes.
            mprImageIndex = ArrayUtilities.indexOf(image, mprDicomImages);
            mprImageOfIndex = image;
        }
        int indexOf = mprImageIndex;
        if (indexOf < 0) {
            return null;
        }
        //**************************************************************************
        //* Convert from the PixelPosition3D z value to the correct Z index in the mpr list
        //**************************************************************************
        int z = mprDicomImages.length - 1 - indexOf;
        // Fractional z is truncated before comparing. With the slice at z = 7, a voxel at z = 7.6
        // maps to (x, y) here, while z = 8.0 gives null.
        if ((int) pixelPosition3D.getZ() == z) {
            return new ImagePoint(pixelPosition3D.getX(), pixelPosition3D.getY());
        } else {
            return null;
        }
    }


    /*
     * Paints the text info, plus the slice number and remark in the middle of the slice.
     */
    protected void paintText(Graphics g, int offx, int offy, Color c, boolean lateralityOnly) {
        super.paintText(g, offx, offy, c, lateralityOnly);

        dicomImage im = getCurrentlyDisplayedDicomImage();
        if (im == null)
            return;
        // the slice number and remark are only painted for images in state 2 or 3
        if (im.getState() != 2 && im.getState() != 3)
            return;

        // Positions are computed in magnified pixels, so text stays centred under the global
        // magnifier.
        int w = (int) (globalMagnifier * getSize().width);
        int h = (int) (globalMagnifier * getSize().height);

        int nbPixelsBetweenStrings = getDefaultFontSize();
        g.setFont(getTextFont(nbPixelsBetweenStrings));
        g.setColor(c);

        // The margin is the font size plus 2, capped by max(10, w/50). For example, a 12-pixel
        // font and w = 1000 give min(14, 20) = 14.
        int margin = Math.min(nbPixelsBetweenStrings + 2, Math.max(10, w / 50));

        // In special paint mode the margin is always font size plus 2 and narrows the width, which
        // moves the centred text left by half the margin.
        if (specialPaintMode) {
            margin = nbPixelsBetweenStrings + 2;
            w = w - margin;
        }

        // The "Lorratec.HighResolution" UI flag enlarges the font by 1.5 times, but the line
        // spacing keeps the unscaled font size.
        if (UIManager.getBoolean("Lorratec.HighResolution")) {
            g.setFont(g.getFont().deriveFont((float) (g.getFont().getSize() * 1.5)));
        }
        // The slice number is shown 1-based and the remark goes on the next line, both starting 90
        // pixels left of the centre.
        g.drawString(Language.translate("Slice") + " " + (im.getNumber() + 1), w / 2 - 90, h / 2 - nbPixelsBetweenStrings);
        g.drawString(im.getRemark(), w / 2 - 90, h / 2);
    }


    /**
     * Prepares images for display on the slice.
     * 
     */
    public void prepareImageForDisplayOnSlice(dicomImage image) {

        // The mirroring step is skipped in special paint mode.
        super.prepareImageForDisplayOnSlice(image);

        if (specialPaintMode) {
            return;
        }

        // Mammo specific: perform the mamma hanging protocol
        boolean ignoreComparison = getImageSliceViewer() == null 
                || getImageSliceViewer().getImageWindowParam().getMode() != ViewerMode.MAMMO
                || !getImageSliceViewer().getImageWindowParam().isMirrorFlip();

        // Outside mammography with mirror flip, any comparison flip is cleared to null, so a later
        // mammo pass will again strip manual flips.
        if (ignoreComparison) {
            List<DisplayedImage> images = this.getDisplayedImages();
            for (DisplayedImage displayedImage : images) {
                DisplayedImageParam parameters = displayedImage.getParameters();
                parameters.setHorizontalFlipForComparisonInMammo(null);
            }
            return;
        }

        // The slice's side comes from where the viewer sits on screen and, with several columns,
        // from the slice's column.
        Side slicePositionSide = ScreenUtilities.getViewerSide(getImageSliceViewer());
        boolean isRightLeftInverted = false;

        if (slicePositionSide != Side.UNKNOWN) {
            Side sliceSide = Side.UNKNOWN;
            // One column inherits the screen side. An odd number of columns gives no side. With an
            // even number, an odd slice number is RIGHT and an even one is LEFT, so with 2 columns
            // slice 1 is RIGHT.
            int nbSlice = getImageSliceViewer().getImageWindowParam().getMatrixDimension().width;
            if (nbSlice == 1)
                sliceSide = slicePositionSide;
            else if (nbSlice % 2 != 0)
                sliceSide = Side.UNKNOWN;
            else if (getImageWindow().getNumberOfSlice(this) % 2 != 0)
                sliceSide = Side.RIGHT;
            else
                sliceSide = Side.LEFT;

            Side imageSide = image.getLeftRight();

            // The image is mirrored when its own laterality, taken from the image argument,
            // matches the slice's side. The result is applied to every displayed image below.
            if ((imageSide == Side.LEFT || imageSide == Side.RIGHT) && imageSide == sliceSide) {
                isRightLeftInverted = true;
            }
        }

        List<DisplayedImage> images = this.getDisplayedImages();
        for (DisplayedImage displayedImage : images) {
            DisplayedImageParam parameters = displayedImage.getParameters();

            // Manual horizontal flips are dropped only while the comparison flag is still null,
            // meaning the first time mirroring is decided. Later passes keep flips the user added
            // after that.
            if (parameters.isHorizontalFlipForComparisonInMammo() == null) {
                List<dicomImage.PostProcessingType> postProcessings = new ArrayList<>(parameters.getManualPostProcessings());

                // remove() takes out one occurrence per call, so the loop runs until no
                // FLIP_HORIZONTAL is left.
                while (postProcessings.remove(dicomImage.PostProcessingType.FLIP_HORIZONTAL))
                    ; // remove all manual horizontal flips

                parameters.setManualPostProcessings(postProcessings);
            }

            parameters.setHorizontalFlipForComparisonInMammo(isRightLeftInverted);
        }
    }


    protected void onMouseClicked(MouseEvent e) {
        super.onMouseClicked(e);
        if (e.isConsumed()) {
            return;
        } else {
            // Handled only if no super handler consumed the click, and only for a left double
            // click with a tool that allows it.
            if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1) && getCurrentTool().allowDoubleClick()) {
                ImageWindowParam param = getImageSliceViewer().getImageWindowParam();
                boolean singleCardView = "CARDVIEW".equals(param.getDynamicViewerType());
                // From a 1x1 matrix, the previous matrix size is restored when one was recorded.
                if (param.getMatrixDimension().equals(new Dimension(1, 1))) {
                    if (getImageWindow().getLastMatrixDim() != null)
                        getImageWindow().setMatrixPreviousDim();
                    else {
                        // With no recorded size, a card view that was switched to single shows all
                        // cards again. Otherwise the maximized state is toggled by XOR with
                        // MAXIMIZED_BOTH.
                        if (dynamicImageWindowsingle && singleCardView) {
                            ((DynamicImageWindow) getImageWindow()).setMatrixDimAll();
                            dynamicImageWindowsingle = false;
                        } else {
                            getImageWindow().setExtendedState(getImageWindow().getExtendedState() ^ Frame.MAXIMIZED_BOTH);
                        }
                    }
                } else {
                    // From any larger matrix, the window shows this slice alone, and the flag
                    // records that a card view made this switch.
                    getImageWindow().setMatrixDimSingle();
                    if (singleCardView)
                        dynamicImageWindowsingle = true;// to remember that this card view is set in single mode
                }
                // Consuming the event stops later handlers from acting on the same double click.
                e.consume();
            }
        }
    }

    /**
     * Static, so this flag is shared by every slice in every window.
     */
    public static boolean dynamicImageWindowsingle = false; // this variable is used only by single/all (or fullscreen/unfull) switch in dynamic imagewindow cardview.
}
