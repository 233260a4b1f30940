/*
 * Mouse tool that moves a viewer through its slices, or through its phases when the viewer is
 * multi-phase and the pointer moves mostly sideways. Both drag and scroll call initNav, which
 * records the gesture's start point and slice number on the ImageSlice once per gesture. They then
 * call changeNavigation, which picks SPATIAL or TEMPORAL mode for each event and passes the
 * displacement on to the viewer or to its MultiPhaseNavigation. stop sends a final update, clears
 * the per-slice drag state so the next gesture starts fresh, and tells the viewer that navigation
 * ended. The start and last points live on the ImageSlice, while mode and initialIndex belong to
 * the single action instance.
 */
package lorratec.om.image;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.MultiPhaseNavigation;
import lorratec.util.Language;

import telvetro.video2.gui.VideoImageWindow;

/**
 * This class allows an action of type Navigation.
 * - navigation : vertical drag or wheel scrolls the slices, horizontal drag
 * changes the phase of multi-phase images.
 *
 */
public class ActionImageNavigation extends ActionImage {

    public static enum Mode {
        SPATIAL, TEMPORAL, UNKNOWN;
    }
    /**
     * Reset to UNKNOWN at gesture start and set on each event; stop sets it to null, so
     * getCurrentMode returns null between gestures.
     */
    private Mode mode = Mode.UNKNOWN;
    /**
     * Phase index at gesture start; TEMPORAL moves are applied relative to it rather than added up
     * event by event.
     */
    private int initialIndex = 0;

    /**
     * Build the action.
     */
    public ActionImageNavigation() {
        super("Navigation");
        displayName = Language.translate("Navigation");
        super.setIconName("navigate.gif");
        toolName = "navigate";
        setWheelable(true);
    }

    public void move(ImageSlice is,MouseEvent me) {}
    public void start(ImageSlice is,MouseEvent mouseEvent) {}

    private void initNav(ImageSlice is, MouseEvent me) {
        // Only the first event of a gesture gets past this check, because stop sets
        // originalNavPosition back to null.
        if (is.originalNavPosition==null) {
            is.originalNavPosition = me.getPoint();
            is.originalNavImageNumber = is.getDicomImage().getSliceParam().getSliceNumber();
            is.getRenderingInterface().optimizeForNavigation();
            is.onNavigationStarted();
            mode = Mode.UNKNOWN;
            if(is.getImageSliceViewer().isMultiPhase()) {
                initialIndex = is.getImageSliceViewer().getMultiPhaseNavigation().getCurrentIndex();
            }
            // With reference lines on, the setFocusWhenScrolling property true (its default) and a
            // real ImageSliceViewer, the viewer comes to the front and becomes the reference for
            // the other viewers' lines.
            if ( (is.getImageSliceViewer() instanceof RefLineManager.RefLinePresenter) &&
                 ((RefLineManager.RefLinePresenter) is.getImageSliceViewer()).isRefLinesEnabled() &&
                 thisLorratecApplication.getBooleanProperty("refLine.setFocusWhenScrolling",true) && (is.getImageSliceViewer() instanceof ImageSliceViewer)) {
                    is.getImageSliceViewer().toFront();
                    is.getImageSliceViewer().setLastClickedImageSlice(is);
                    RefLineManager.getInstance().updateReference((RefLineManager.RefLinePresenter) is.getImageSliceViewer());
            }
        }

    }

    public void drag(ImageSlice is, MouseEvent mouseEvent) {
        initNav( is, mouseEvent );
        changeNavigation(is, 0, false, mouseEvent.getPoint(), true);
    }

    private void changeNavigation(final ImageSlice is, int diffYInPixels, boolean absolute, Point p, boolean isAdjusting) {
        if (is.lastDragPosition == null) {
            is.lastDragPosition = p;
        }
        // The focus request is posted with invokeLater, so it runs after the current mouse event
        // has been handled.
        if (thisLorratecApplication.getBooleanProperty("refLine.setFocusWhenScrolling",true)) SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    is.requestFocus();
                }
            });
        int diffXInPixels = 0;
        if(absolute == false) {
            // In relative mode the offsets are measured from the gesture start, not from the
            // previous event: a start at y=100 and a pointer at y=130 give diffYInPixels 30.
            if(is.originalNavPosition != null) {
                diffYInPixels = p.y - is.originalNavPosition.y;
                diffXInPixels = p.x - is.originalNavPosition.x;
            }
        }
        // The mode is chosen by comparing movement since the previous event. On the first event
        // lastDragPosition equals p, so both differences are 0 and the mode is SPATIAL; wheel
        // calls are absolute and are always SPATIAL.
        if(absolute == false && is.getImageSliceViewer().isMultiPhase() &&
                is.lastDragPosition != null &&
                Math.abs(p.y - is.lastDragPosition.y) < Math.abs(p.x - is.lastDragPosition.x)) {
            mode = Mode.TEMPORAL;
        } else {
            mode = Mode.SPATIAL;
        }
        if(mode == Mode.SPATIAL) {
            // If Shift was held at the last click, the optimizedNavigation flag is inverted for
            // this update.
            if ((is.lastClickModifiers & InputEvent.SHIFT_MASK) == 0) {
                is.getImageSliceViewer().changeNavigationDisplay( is, diffYInPixels, absolute, is.optimizedNavigation, isAdjusting);
            } else {
                is.getImageSliceViewer().changeNavigationDisplay( is, diffYInPixels, absolute, !is.optimizedNavigation, isAdjusting);
            }
            if((is.getImageSliceViewer() instanceof RefLineManager.RefLinePresenter) && ((RefLineManager.RefLinePresenter) is.getImageSliceViewer()).isRefLinesEnabled()) {
                RefLineManager.getInstance().updateReference((RefLineManager.RefLinePresenter) is.getImageSliceViewer());
            }
        } else if(mode == Mode.TEMPORAL && is.getImageSliceViewer().isMultiPhase()) {
            MultiPhaseNavigation mpn = is.getImageSliceViewer().getMultiPhaseNavigation();
            final double scale = 2.0;
            // Example with a width of 200, 5 phases and diffX 50: 0.25*9*2 = 4.5, which truncates
            // to 4, and (4+1)/2 gives +2. For -4, (-4-1)/2 truncates to -2.
            int deltaIndex = (int)(diffXInPixels/(double)is.getWidth()*(mpn.getSize()*2-1)*scale);
            if(deltaIndex != 0) {
                deltaIndex = (deltaIndex + (deltaIndex > 0 ? 1 : -1))/2;
            }
            mpn.changePhase(initialIndex + deltaIndex);
        }
        is.lastDragPosition = p;
    }

    public void stop(ImageSlice is,MouseEvent mouseEvent) {
        if (is == null || is.originalNavPosition == null) return;
        // Wheel stops skip the final update. A drag released away from its start point gets one
        // last update with isAdjusting false.
        if (!(mouseEvent instanceof MouseWheelEvent) && !mouseEvent.getPoint().equals(is.originalNavPosition)) {
            changeNavigation(is, 0, false, mouseEvent.getPoint(), false);
        }
        is.lastDragPosition = null;
        is.originalNavPosition = null;
        mode = null;
        
        if (is.getImageSliceViewer() != null) {
            is.getImageSliceViewer().handleEndNavigationTool(is);
        }
        is.onNavigationStopped();
    }

    public void scroll(ImageSlice is, MouseWheelEvent me) {
        initNav( is, me );
        // The rotation is negated and passed as an absolute step with a null point, so only
        // diffYInPixels drives the change; rotating away from the user gives a positive step.
        changeNavigation(is, -me.getWheelRotation(), true, null, true);
    }

    public boolean is2DAction() {
        return true;
    }

    public boolean is3DAction() {
        return true;
    }

    public int getPropertyNumber() {
        return 4;
    }

    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_N, 0);
    }
    
    /**
     * Not offered in VideoImageWindow viewers; all other viewers use the inherited check.
     */
    public boolean isActionValid(ImageSliceViewer viewer) {
        boolean valid;
        if(viewer instanceof VideoImageWindow) {
            valid = false;
        } else {
            valid = super.isActionValid(viewer);
        }
        return valid;
    }

    public Mode getCurrentMode() {
        return mode;
    }

}
