/*
 * Paints a small hand icon near the top-left corner of an image slice and turns a press-and-drag
 * on it into a drag-and-drop of the slice. A popup trigger on the slice opens a menu with a
 * copy-to-clipboard action. setImageSlice must run first, because it installs the transfer handler
 * and builds the mouse listeners and icon that every other method relies on. The press handler
 * records firstMouseEvent, the drag handler hands it to ImageSliceTransferable.startDragAndDrop,
 * and the release handler clears it. getImage resizes size to the icon actually returned and
 * widens the visible strategy's margin to match, so hit tests and border visibility follow the
 * current icon resolution.
 */
package lorratec.om.image;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import lorratec.awt.MultiResolutionImage;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.action.slice.impl.CopySliceImageToClipboardAction;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.image.actors.ISliceActorWithVisibleStrategy;
import lorratec.util.Language;

/**
 * All the things needed to move a slice
 */

public class MoveSliceActor implements ISliceActor, ISliceActorWithTooltip, ISliceActorWithVisibleStrategy {

    /**
     * Small and large variants of the hand icon, handed to MultiResolutionImage, which returns one
     * of them from getImage.
     */
    private static final String HAND_SMALL_IMG = "hand_white_16.png";

    private static final String HAND_BIG_IMG = "hand_white_32.png";

    /**
     * dimension for the hand image (when visible)
     */
    private Dimension size = new Dimension(20, 20);

    /**
     * Inset in pixels from the slice's top and left edges: getBounds places the icon at (5, 5),
     * and the visible margin is BORDER plus the icon's larger side, e.g. 5 + 20 = 25 before any
     * icon has been loaded.
     */
    private static final int BORDER = 5;

    private ImageSlice imageSlice;

    /**
     * Only stored and returned here; this actor's listeners do not consult it.
     */
    private boolean isCurrent;

    private Cursor selectionCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    private MultiResolutionImage mrImage = null;

    /**
     * The press that may start a drag; set on every press and reset to null on release.
     */
    private MouseEvent firstMouseEvent = null;

    private MouseMotionAdapter mouseMotionAdapter;

    private MouseAdapter mouseAdapter;

    /**
     * Visible along the top and left borders only, with an initial margin of 25 that getImage
     * replaces once the real icon size is known.
     */
    private final SliceActorBorderVisibleStrategy visibleStrategy = new SliceActorBorderVisibleStrategy(new SliceActorBorderVisibleStrategy.SliceBorder[] {SliceActorBorderVisibleStrategy.SliceBorder.Top, SliceActorBorderVisibleStrategy.SliceBorder.Left}, BORDER + Math.max(size.width, size.height));


    public void setImageSlice(ImageSlice imageSlice) {
        this.imageSlice = imageSlice;

        // Lets the slice export itself as transfer data when the drag below starts.
        imageSlice.setTransferHandler(new ImageSliceTransferHandler(imageSlice));

        mouseMotionAdapter = new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Passes the current drag event together with the recorded press so the
                // drag-and-drop can be started from where the button went down.
                ImageSliceTransferable.startDragAndDrop(e, firstMouseEvent);
                e.consume();
            }
        };

        mouseAdapter = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // Shows the menu on press for platforms whose popup trigger fires then; the
                    // press is still recorded below afterwards.
                    mouseReleased(e);
                }
                firstMouseEvent = e;
                e.consume();
            }

            public void mouseReleased(MouseEvent e) {
                firstMouseEvent = null;
                // The popup is checked here on release and also from mousePressed, for platforms
                // that trigger it on press.
                if (e.isPopupTrigger()) {
                    e.consume();
                    // Create the menu
                    final JPopupMenu menu = new JPopupMenu();

                    // The copy action receives both the slice's viewer and the slice itself.
                    menu.add(new CopySliceImageToClipboardAction(imageSlice.getImageSliceViewer(), imageSlice));

                    // Display the menu
                    if (menu.getComponentCount() > 0) {
                        menu.show(imageSlice, e.getX(), e.getY());
                    }
                }
            }
        };

        // The icon is resolved against the slice component, so the variant it returns can follow
        // that component.
        mrImage = new MultiResolutionImage(imageSlice, HAND_SMALL_IMG, HAND_BIG_IMG);

    }

    public void buildPopupMenu(JComponent menu, MouseEvent me) {
    }

    public double getPaintPriority() {
        return 1.0;
    }

    public Cursor getActorCursor(MouseEvent e) {
        return selectionCursor;
    }

    public void cleanMemory() {
    }

    public MouseListener getMouseListener() {
        return mouseAdapter;
    }

    public MouseMotionListener getMouseMotionListener() {
        return mouseMotionAdapter;
    }

    /**
     * Claims the event with priority 1.0 only when the slice has a dicom image whose state is not
     * 2 and the pointer lies inside the hand bounds; every other case yields 0.0.
     */
    public double getScopePriority(MouseEvent e) {
        // OK for the icon
        if (imageSlice.getDicomImage() != null && imageSlice.getDicomImage().getState() != 2) {
            if (getBounds().contains(e.getPoint())) {
                return 1.0;
            }
        }
        return 0.0;
    }

    /**
     * a slice can be moved if it is in an ImageWindow, not volumic, and in tmr HE
     *
     * @param imageSlice the slice to be checked
     * @return true if the slice can be moved to another position
     */
    public static boolean isMoveValid(ImageSlice imageSlice) {
        // All three conditions must hold; a plain viewer, a volumic study or a non-HE tmr makes
        // the slice fixed in place.
        return tmr.isTmrHE() && imageSlice.getImageSliceViewer() instanceof ImageWindow && !imageSlice.getImageSliceViewer().getDicomStudy().isVolumicStudy();
    }

    public void paint(Graphics g) {
        // if the slice is being dragged around or if the drag and drop operation is in course, don't paint the little image
        if (!imageSlice.isDragInProgress()) {
            // Only the corner of these bounds is used; the icon is drawn at its natural size, and
            // getImage refreshes size for later hit tests.
            Rectangle bounds = getBounds();
            g.drawImage(getImage(), bounds.x, bounds.y, null);
        }
    }

    private Image getImage() {
        Image image = mrImage.getImage();
        // A 32x32 icon, for example, sets size to 32x32 and the margin to 5 + 32 = 37.
        size = new Dimension(image.getWidth(null), image.getHeight(null));
        visibleStrategy.setMargin(BORDER + Math.max(size.width, size.height));
        return image;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    /**
     * Retrieve the hand bounds
     *
     * @return the hand bounds
     */

    private Rectangle getBounds() {
        // Always the fixed point (BORDER, BORDER) in the slice's coordinates, regardless of the
        // slice's size.
        Point positionOnScreen = new Point(BORDER, BORDER);

        return new Rectangle(positionOnScreen, size);
    }

    public Point getTooltipPosition(MouseEvent e) {
        Rectangle bounds = getBounds();
        // Anchors the tooltip at the icon's lower-left corner, e.g. (5, 25) for a 20-pixel icon.
        return new Point(bounds.x, bounds.y + bounds.height);
    }

    public String getTooltipText() {
        final String tooltip;
        // Mentions repositioning only when isMoveValid allows moving within the window.
        if (isMoveValid(imageSlice)) {
            tooltip = Language.translate("Drag to another position, to the filmer, or to an external application");
        } else {
            tooltip = Language.translate("Drag to the filmer or to an external application");
        }
        return tooltip;
    }

    /**
     * Returns the single instance whose margin getImage keeps updating.
     */
    public IVisibleStrategy getVisibleStrategy() {
        return visibleStrategy;
    }
}
