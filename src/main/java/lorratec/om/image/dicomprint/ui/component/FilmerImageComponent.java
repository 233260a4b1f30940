/*
 * A Swing panel that shows one layout box of a print preview page. It asks the parent window for
 * the preview image of its box on the current page, then builds or reuses an image slice at the
 * panel's size and places it in the centre. Mouse and wheel events on the panel and on the slice
 * go through getCurrentAction to a FilmerImageAction chosen by mouse side or wheel. A transfer
 * handler accepts a dropped slice, which fills this box, or a dropped position, which swaps two
 * images. getToolbar builds the action list that getCurrentAction reads by index.
 */
package lorratec.om.image.dicomprint.ui.component;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.actions.ToggleAction;
import lorratec.awt.actions.ToggleActionsGroup;
import lorratec.awt.icon.IconEffectsUtilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ActionImageContrast;
import lorratec.om.image.ActionImageMover;
import lorratec.om.image.ActionImageZoom;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceTransferable;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.action.FilmerImageAction;
import lorratec.om.image.dicomprint.image.FilmerImagePosition;
import lorratec.om.image.dicomprint.image.FilmerImagePositionTransferable;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutBox;
import lorratec.om.image.layer.actions.ActionObjectDrawLabel;
import lorratec.om.image.sliceParam;
import lorratec.util.VectorUtilities;

/**
 * Filmer image component
 */
public class FilmerImageComponent extends JPanel {
    /**
     * Used only to log failures while importing dropped data.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Panel size for which the current slice was built. updateImage skips rebuilding while the
     * size is unchanged, and null forces a rebuild on the next call.
     */
    private Dimension lastDimComputed = null;

    /**
     * Box
     */
    private DicomPrintLayoutBox box = null;

    /**
     * Attribute used to keep the mouse event of the last press
     */
    private MouseEvent firstMouseEvent = null;

    /**
     * Margin
     */
    private static final int MARGIN = 4;

    /**
     * Parent Window
     */
    private final FilmerWindow window;

    /**
     * Image slice
     */
    private ImageSlice slice = null;

    /**
     * Constructor
     * 
     * @param window window
     * @param box box
     */
    FilmerImageComponent(final FilmerWindow window, final DicomPrintLayoutBox box) {
        this.window = window;
        this.box = box;

        setBackground(Color.BLACK);
        setLayout(new BorderLayout());
        // MARGIN 4 gives a 2-pixel inset on each side, so the child slice never covers the 1-pixel
        // frame that paint draws at the panel's edge.
        setBorder(BorderFactory.createEmptyBorder(MARGIN / 2, MARGIN / 2, MARGIN / 2, MARGIN / 2));
        // The handler records the box and the window's current page at construction time, so drops
        // always target that page.
        setTransferHandler(new FilmerImageTransferHandler(this));

        // add component listener
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // A resize makes getSize differ from lastDimComputed, so updateImage rebuilds the
                // slice at the new size.
                updateImage();
                repaint();
            }
        });

        // The panel gets click and wheel listeners but no motion listener; drag and move handling
        // is attached only to the slice in initSlice.
        addMouseListener(new FilmerMouseListener());
        addMouseWheelListener(new FilmerMouseWheelListener());
    }

    /**
     * @return the description of the slice to be used for tool tip
     */
    @Override
    public String getToolTipText() {
        // Returns an empty string instead of null when there is no image or no description.
        FilmerImage previewImage = getPreviewImage();
        if ((previewImage != null) && (previewImage.getDescription() != null)) {
            return previewImage.getDescription();
        }
        return "";
    }

    /**
     * @return the preview image associated with this component
     */
    public FilmerImage getPreviewImage() {
        // Looked up on every call, so the result follows the window's current page rather than a
        // cached image.
        return window.getCurrentFilmerImage(box);
    }

    /**
     * @return current position
     */
    public FilmerImagePosition getCurrentPosition() {
        // Builds a new position object on each call from this box and the window's current page.
        return new FilmerImagePosition(box, window.getCurrentPage());
    }

    /**
     * Updates the image
     */
    private void updateImage() {
        FilmerImage previewImage = getPreviewImage();
        // No image for this box on the current page: drop the child and reset the cached size, so
        // a later image is built from scratch.
        if (previewImage == null) {
            removeAll();
            slice = null;
            lastDimComputed = null;
            return;
        }

        // check if the image needs to be created
        Dimension size = getSize();
        // Only the size is compared. The same size keeps the existing slice even if the window
        // would now return a different image; a rebuild happens only on a size change or after a
        // reset to null.
        if ((lastDimComputed != null) && lastDimComputed.equals(size)) {
            return;
        }

        // remove everything
        removeAll();

        // An image that already carries a slice reuses it whatever the panel size; otherwise a
        // slice is built for the current size with the window's print options.
        if (previewImage.getImageSlice() != null) {
            slice = previewImage.getImageSlice();
            initSlice();
        } else {
            createSlice(previewImage, size);
        }

        // lastDimComputed is set only after the slice is added, so an exception while building
        // leaves the next call free to try again.
        add(slice, BorderLayout.CENTER);
        lastDimComputed = size;
    }

    private void createSlice(final FilmerImage previewImage, final Dimension size) {
        slice = previewImage.getImageSlice(size, window.getPrintOptions());
        initSlice();
    }

    /**
     * Inits the slice
     */
    private void initSlice() {
        // remove all the current mouse listeners
        MouseListener[] mouseListeners = slice.getMouseListeners();
        // Listeners the slice came with are stripped, so only this component's actions react to
        // the mouse on it.
        for (MouseListener l : mouseListeners) {
            slice.removeMouseListener(l);
        }

        // remove all the current mouse motion listeners
        MouseMotionListener[] mouseMotionListeners = slice.getMouseMotionListeners();
        for (MouseMotionListener l : mouseMotionListeners) {
            slice.removeMouseMotionListener(l);
        }

        // remove all the current mouse wheel listeners
        MouseWheelListener[] mouseWheelListeners = slice.getMouseWheelListeners();
        // Wheel listeners are removed and not re-added. AWT then delivers wheel events over the
        // slice to the nearest ancestor with a wheel listener, which is this panel's
        // FilmerMouseWheelListener.
        for (MouseWheelListener l : mouseWheelListeners) {
            slice.removeMouseWheelListener(l);
        }

        // add another mouse listener
        slice.addMouseListener(new FilmerMouseListener());
        slice.addMouseMotionListener(new FilmerMouseMotionListener());

        // The slice gets its own handler, so drags and drops over the image act for this box just
        // as they do on the border.
        slice.setTransferHandler(new FilmerImageTransferHandler(this));
    }

    /**
     * Paint overridden
     */
    @Override
    public void paint(Graphics g) {
        FilmerImage previewImage = getPreviewImage();
        // Rebuilds lazily when an image exists but no child is present, for example after an
        // earlier reset or before the first resize event.
        if ((previewImage != null) && (getComponentCount() == 0)) {
            updateImage(); // update if needed
        }
        super.paint(g);

        Dimension size = getSize();
        // A red frame marks a selected image and a white frame an unselected one; the lookup runs
        // even when previewImage is null.
        g.setColor(window.getSelectedImages().isImageSelected(previewImage) ? Color.red : Color.white);
        g.drawRect(0, 0, size.width - 1, size.height - 1);
    }

    /**
     * @param e mouse event
     * @return the current action according to the mouse event
     */
    private FilmerImageAction getCurrentAction(final MouseEvent e) {
        int modifier = e.getModifiersEx();
        final MouseToolsManager.ToolSides toolSide = MouseToolsManager.ToolSides.getToolSide(modifier);
        // The right side returns null, so the right button never drives an image action; popups
        // are handled separately in the listener.
        if (toolSide == MouseToolsManager.ToolSides.RIGHT) {
            return null;
        }

        // get the current action
        if (toolSide == MouseToolsManager.ToolSides.CENTER) {
            // The middle button and the wheel use fixed positions in the toolbar's action list, so
            // reordering the additions in getToolbar changes which tool they trigger. The
            // middle-side test comes first, so a wheel event whose modifiers map to CENTER also
            // gets position 3.
            return (FilmerImageAction) window.getToolbar().getActions().get(3);
        } else if (e instanceof MouseWheelEvent) {
            return (FilmerImageAction) window.getToolbar().getActions().get(2);
        } else {
            // left
            return window.getCurrentAction();
        }

    }

    /**
     * Mouse listener
     */
    private class FilmerMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // The popup is checked on click, on press only on macOS and on release only on
            // Windows, matching where each platform reports the trigger.
            if (e.isPopupTrigger()) {
                window.showPopup(e, FilmerImageComponent.this);
                return;
            }
            FilmerImage previewImage = getPreviewImage();
            if (previewImage == null) {
                return;
            }
            final FilmerImageAction action = getCurrentAction(e);
            if (action != null) {
                action.mouseClicked(FilmerImageComponent.this, e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger() && thisLorratecApplication.isMacOsX()) {
                window.showPopup(e, FilmerImageComponent.this);
                return;
            }

            FilmerImage previewImage = getPreviewImage();
            if (previewImage == null) {
                return;
            }
            final FilmerImageAction action = getCurrentAction(e);
            if (action != null) {
                action.mousePressed(FilmerImageComponent.this, e);
            }
            // Kept after the action's press so the selection action can start drag-and-drop from
            // the press location during a later drag.
            firstMouseEvent = e;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger() && thisLorratecApplication.isWindowsOs()) {
                window.showPopup(e, FilmerImageComponent.this);
                return;
            }

            FilmerImage previewImage = getPreviewImage();
            if (previewImage == null) {
                return;
            }
            final FilmerImageAction action = getCurrentAction(e);
            if (action != null) {
                // get a backup of the parameters
                sliceParam origParam = getPreviewImage().getDisplayedImage().getDicomImage().getSliceParam().copy();

                // execute the action
                action.mouseReleased(FilmerImageComponent.this, e);

                // copy back only display parameters to the slice
                slice.getCurrentDisplayedImage().getParameters().copyTo(getPreviewImage().getDisplayedImage().getParameters());

                // restores the original object parameters
                origParam.copyTo(getPreviewImage().getDisplayedImage().getDicomImage().getSliceParam());
            }
            firstMouseEvent = null;
        }
    }

    private class FilmerMouseWheelListener implements MouseWheelListener {
        /**
         * Created lazily on the first wheel event and reused. Its listener captures that first
         * event, so every later stop notification passes that same event object.
         */
        Timer wheelRefreshTimer;
        /**
         * Milliseconds without wheel movement after which the gesture counts as finished.
         */
        private static final int WHEELMOVE_DELAY_BEFORE_REFRESH_SLICES = 400;

        @Override
        public void mouseWheelMoved(final MouseWheelEvent e) {
            // Each notch is sent to the action as a scroll before the start bookkeeping, so on the
            // first notch the action sees mouseScrolled before mousePressed.
            onMouseWheelMoved(e);

            // If the action consumed the event, no start or stop is sent and the timer is not
            // restarted.
            if (e.isConsumed()) {
                return; // do not execute further
            }

            if (wheelRefreshTimer == null) {
                wheelRefreshTimer = new Timer(WHEELMOVE_DELAY_BEFORE_REFRESH_SLICES, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        onMouseWheelStopped(e);
                    }
                });
                // A single shot, so one stop notification follows each burst of movement.
                wheelRefreshTimer.setRepeats(false); // do not repeat
            }

            // first movement ?
            if (!wheelRefreshTimer.isRunning()) {
                onMouseWheelStarted(e);
            }

            // Each notch pushes the stop further back. For notches at 0, 150 and 300 ms, one start
            // is sent, then a stop at about 700 ms.
            wheelRefreshTimer.restart();
        }
    }

    /**
     * Executed when the wheel has started
     * 
     * @param e event
     */
    private void onMouseWheelStarted(final MouseWheelEvent e) {
        // Maps the start of a wheel gesture to mousePressed so managers with a start/stop cycle
        // can take wheel input.
        final FilmerImageAction action = getCurrentAction(e);
        if (action != null) {
            action.mousePressed(FilmerImageComponent.this, e);
        }
    }

    /**
     * Executed when the wheel has been moved
     * 
     * @param e event
     */
    private void onMouseWheelMoved(final MouseWheelEvent e) {
        final FilmerImageAction action = getCurrentAction(e);
        if (action != null) {
            action.mouseScrolled(FilmerImageComponent.this, e);
        }
    }

    /**
     * executed when the wheel has stopped
     * 
     * @param e event
     */
    private void onMouseWheelStopped(final MouseWheelEvent e) {
        // The matching mouseReleased ends the gesture begun by onMouseWheelStarted.
        final FilmerImageAction action = getCurrentAction(e);
        if (action != null) {
            action.mouseReleased(FilmerImageComponent.this, e);
        }
    }

    private class FilmerMouseMotionListener extends MouseMotionAdapter {
        @Override
        public void mouseDragged(MouseEvent e) {
            // Unlike the click listener, these handlers run even when no preview image is present
            // and forward whatever action the event maps to.
            FilmerImageAction action = getCurrentAction(e);
            if (action != null) {
                action.mouseDragged(FilmerImageComponent.this, e);
            }

        }

        @Override
        public void mouseMoved(MouseEvent e) {
            FilmerImageAction action = getCurrentAction(e);
            if (action != null) {
                action.mouseMoved(FilmerImageComponent.this, e);
            }
        }
    }

    /**
     * Override the compute of the tool tip location (actually just add a delta)
     */
    @Override
    public Point getToolTipLocation(final MouseEvent event) {
        // The tooltip always appears 3 pixels right of and below the component's top-left corner,
        // wherever the mouse is.
        return new Point(3, 3);
    }

    /**
     * Transfer handler of an image
     */
    private class FilmerImageTransferHandler extends TransferHandler {

        /**
         * Position
         */
        private FilmerImagePosition position;

        /**
         * Constructor
         * 
         * @param component component
         */
        public FilmerImageTransferHandler(FilmerImageComponent component) {
            // The position is fixed here, so the handler keeps the page current when the component
            // was built.
            this.position = component.getCurrentPosition();
        }

        @Override
        public int getSourceActions(final JComponent c) {
            // Only move is offered as a source action; a position dragged to another box becomes a
            // swap there.
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(final JComponent c) {
            return new FilmerImagePositionTransferable(position);
        }

        @Override
        public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
            // Accepts a drop if any offered flavor is either an image slice or a filmer position.
            for (DataFlavor transferFlavor : transferFlavors) {
                if (transferFlavor.equals(ImageSliceTransferable.imageSliceFlavor) || transferFlavor.equals(FilmerImagePositionTransferable.filmerImagePositionFlavor)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean importData(final JComponent comp, final Transferable t) {
            try {
                DataFlavor[] flavors = t.getTransferDataFlavors();
                // Flavors are tried in the transferable's order, and the first supported one
                // decides the import.
                for (DataFlavor flavor : flavors) {
                    if (flavor.equals(ImageSliceTransferable.imageSliceFlavor)) {
                        ImageSlice slice = (ImageSlice) t.getTransferData(ImageSliceTransferable.imageSliceFlavor);
                        dicomImage dicomImage = slice.getDicomImage();

                        // add the image to the current page
                        if (dicomImage != null && slice.getImageSliceViewer() != null) {
                            List<dicomImage> studyImages = slice.getImageSliceViewer().getDicomStudy().getImages();
                            int imageIndex = studyImages.indexOf(dicomImage);
                            if (imageIndex >= 0) {
                                List<FilmerImage> images = FilmerWindow.computePreviewImages(slice.getImageRatioToPrint(), 
                                        slice.getImageSliceViewer().getBaseDisplayedStudy(),
                                        VectorUtilities.newVector(imageIndex), window.getPrintOptions(), null, slice.getImageSliceViewer());
                                // Only the first computed preview image is placed in this box of
                                // the recorded page, then the whole preview panel is rebuilt so
                                // the change appears.
                                position.getPage().set(position.getBox(), images.get(0));
                                window.buildPreviewPanel();
                                return true;
                            }
                        }

                        List<FilmerImage> images = FilmerWindow.computePreviewImages(slice.getImageRatioToPrint(), 
                                slice.getImageSliceViewer().getBaseDisplayedStudy(),
                                VectorUtilities.newVector(slice.getDicomImageForExport()), window.getPrintOptions(),
                                null, slice.getImageSliceViewer());
                        position.getPage().set(position.getBox(), images.get(0));
                        window.buildPreviewPanel();
                        return true;
                    } else if (flavor.equals(FilmerImagePositionTransferable.filmerImagePositionFlavor)) {
                        FilmerImagePosition position2 = (FilmerImagePosition) t.getTransferData(FilmerImagePositionTransferable.filmerImagePositionFlavor);
                        // A dropped position swaps the image at that position with the one at this
                        // handler's position.
                        window.switchImages(position, position2);
                        return true;
                    }
                }

                return false;
            } catch (Throwable th) {
                LOGGER.error("Problem while importing data", th);
                return false;
            }
        }
    }

    /**
     * @return the box associated
     */
    public DicomPrintLayoutBox getBox() {
        return box;
    }

    /**
     * Action manager on the filmer
     */
    private static class FilmerActionManager extends FilmerImageAction {

        /**
         * Manager
         */
        private final ActionManager mgr;

        /**
         * @param mgr action manager
         */
        public FilmerActionManager(final ActionManager mgr, final FilmerWindow window) {
            // Wraps a generic image ActionManager so it can sit in the filmer toolbar under the
            // manager's own names and icon.
            super(mgr.getActionName(), mgr.getName(), mgr.getIconName(), window);
            this.mgr = mgr;
        }

        @Override
        public boolean getValue() {
            // Reads as active only when the toggle is on and the window's current action wraps a
            // manager of the same class.
            return super.getValue() && mgr.getClass().isInstance(((FilmerActionManager) getWindow().getCurrentAction()).mgr);
        }

        @Override
        public void mouseDragged(final FilmerImageComponent image, final MouseEvent me) {
            // Each callback forwards the component's current slice to the matching manager step,
            // so the manager acts on the displayed slice and not on the preview image.
            mgr.drag(image.slice, me);
        }

        @Override
        public void mouseMoved(final FilmerImageComponent image, final MouseEvent me) {
            mgr.move(image.slice, me);
        }

        @Override
        public void mousePressed(final FilmerImageComponent image, final MouseEvent me) {
            mgr.start(image.slice, me);
        }

        @Override
        public void mouseReleased(final FilmerImageComponent image, final MouseEvent me) {
            mgr.stop(image.slice, me);
        }

        @Override
        public void mouseScrolled(final FilmerImageComponent image, final MouseWheelEvent me) {
            mgr.scroll(image.slice, me);
        }
    }

    /**
     * Action selection
     */
    private static class FilmerActionSelection extends FilmerImageAction {

        /**
         * Constructor
         * 
         * @param window window
         */
        public FilmerActionSelection(FilmerWindow window) {
            // A fixed select tool; getToolbar adds it first, and it becomes the window's initial
            // current action.
            super("select", "Select", "selection.gif", window);
        }

        @Override
        public void mousePressed(final FilmerImageComponent image, final MouseEvent me) {
            FilmerWindow.SelectedPreviewImages selectedImages = getWindow().getSelectedImages();
            FilmerImage previewImage = image.getPreviewImage();

            // select area ?
            if ((me.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
                // Shift-press selects a range; selectBetweenExtremities receives only the pressed
                // image.
                selectedImages.selectBetweenExtremities(previewImage);
            } else {
                // A plain press toggles selection. The image is recorded as last clicked only when
                // it becomes selected, not when it is deselected.
                boolean imageSelected = !selectedImages.isImageSelected(previewImage);

                // add the image to the selected
                selectedImages.selectImage(previewImage, imageSelected);

                // set the last selected
                if (imageSelected) {
                    selectedImages.setLastClicked(previewImage);
                }
            }
        }

        @Override
        public void mouseDragged(final FilmerImageComponent image, final MouseEvent me) {
            // Drags from the event stored at press time, so the drag starts where the user pressed
            // rather than where the drag is first reported.
            ImageSliceTransferable.startDragAndDrop(me, image.firstMouseEvent);
        }
    }

    /**
     * Static method
     * 
     * @param window window
     * @return a toolbar with the filmer actions
     */
    static ActionsToolbar getToolbar(FilmerWindow window) {
        // get a list of action
        ActionsToolbar toolbar = new ActionsToolbar(new ActionList(), window);

        // add a default select button
        toolbar.addAnActionToDefaultCategory(new FilmerActionSelection(window), false);

        // add the defaults managers
        toolbar.addAnActionToDefaultCategory(new FilmerActionManager(new ActionImageContrast(), window), false);
        // getCurrentAction reads the actions added here by list position, so their order matters.
        toolbar.addAnActionToDefaultCategory(new FilmerActionManager(new ActionImageZoom(), window), false);
        toolbar.addAnActionToDefaultCategory(new FilmerActionManager(new ActionImageMover(), window), false);
        toolbar.addAnActionToDefaultCategory(new FilmerActionManager(new ActionObjectDrawLabel(), window), false);

        List<Action> actions = toolbar.getActions();
        // Every action in the list must be a ToggleAction, or toArray throws ArrayStoreException.
        ToggleActionsGroup list = new ToggleActionsGroup(actions.toArray(new ToggleAction[actions.size()]));

        toolbar.setCustomisable(false);
        toolbar.setTextDisplayed(false);
        toolbar.setOrientation(SwingConstants.VERTICAL);
        toolbar.setFloatable(false);

        // The optional UI default replaces the toolbar's button size only when it is defined.
        Dimension customButtonSize = UIManager.getDimension("Lorratec.Toolbar.button.size");
        if (customButtonSize != null) {
            toolbar.setCustomDimension(customButtonSize);
        }

        // The first action, the selection tool, is made current before the group is notified
        // through valueChanged.
        window.setCurrentAction((FilmerImageAction) toolbar.getActions().get(0));

        list.valueChanged();

        // Icon effects are applied to every child component the toolbar holds after it is built.
        for (Component cmp : toolbar.getComponents()) {
            IconEffectsUtilities.applyIconEffectsOnButton(cmp);
        }
        return toolbar;
    }
}
