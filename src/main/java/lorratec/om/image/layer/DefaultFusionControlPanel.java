/*
 * Shows a 0–255 transparency slider, optionally flanked by two labels, that drives the fusion
 * transparency of the parent viewer. Each time the panel is added to a displayable hierarchy it
 * builds its components and registers a toolkit-wide mouse listener. When it is removed, that
 * listener and any stored study listeners are detached. Every slider move pushes the value to the
 * viewer at once and fires a property change, while a one-shot timer calls the viewer's stop
 * method after movement pauses. Pressing the mouse over the panel makes the viewer's last clicked
 * slice a fused one when possible.
 */
package lorratec.om.image.layer;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;

/**
 * Default control panel for fusion
 *
 */
public class DefaultFusionControlPanel extends JPanel {

    /**
     * Slider bounds; the slider starts at the transparency stored in the window parameters of the
     * viewer's base displayed study.
     */
    protected static final int TRANSPARENCY_MIN = 0;
    protected static final int TRANSPARENCY_MAX = 255;
    protected static final String TRANSPARENCY_VALUE_PROPERTY = "transparencyValue";

    /**
     * the parent viewer
     */
    protected ImageSliceViewer viewer = null;
    /**
     * slider of transparency
     */
    protected JSlider transparency = null;

    /**
     * Starts at -1, outside the slider range, so the first setTransparencyValue call always
     * reports a change to property listeners.
     */
    private int transparencyValue = -1;

    /**
     * Created by the first slider change and reused afterwards, so successive change events share
     * one debounce timer.
     */
    private Timer timer = null;

    /**
     * Listener to changes in currentStudy
     */
    protected List<ImageSliceViewer.CurrentStudyChangeListener> listeners = new ArrayList<>();

    private JLabel leftLabel = null;
    private JLabel rightLabel = null;

    /**
     * AWT event listener. If the mouse is pressed on this panel, the focus will
     * be set on the first fused {@link ImageSlice} found
     */
    private AWTEventListener awtEventListener = new AWTEventListener() {
        @Override
        public void eventDispatched(AWTEvent event) {
            // The toolkit delivers mouse events from every component of the application, so only
            // presses are kept, and their screen position is tested against this panel's bounds.
            if ((event instanceof MouseEvent) && (event.getID() == MouseEvent.MOUSE_PRESSED)) {
                /* The mouse was pressed */
                if (isOnFusionControlPanel(((MouseEvent) event).getLocationOnScreen())) {
                    focusOnFirstFusionSliceFound();
                }
            }
        }
    };

    public DefaultFusionControlPanel(ImageSliceViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Labels are shown only when both texts are non-null and non-empty; otherwise neither is
     * created and buildFrame adds just the slider.
     */
    public DefaultFusionControlPanel(ImageSliceViewer viewer, String leftLabelText, String rightLabelText) {
        this(viewer);
        if (isLabelValide(leftLabelText) && isLabelValide(rightLabelText)) {
            leftLabel = new JLabel(leftLabelText);
            rightLabel = new JLabel(rightLabelText);
        }
    }

    /**
     * Update and fire property change with valueName TRANSPARENCY_VALUE_PROPERTY
     * @param transparencyValue new value of transparency value
     */
    public void setTransparencyValue(int transparencyValue) {
        // The viewer is updated before the event is fired, so property listeners see the viewer
        // already at the new value; JComponent fires nothing when the old and new values are
        // equal.
        int oldValue = this.transparencyValue;
        this.transparencyValue = transparencyValue;
        this.viewer.changeTransparency(this.transparencyValue);
        firePropertyChange(TRANSPARENCY_VALUE_PROPERTY, oldValue, this.transparencyValue);
    }

    private boolean isLabelValide(String label) {
        return label != null && !label.isEmpty();
    }

    /* Creating frame */
    protected void buildFrame() {

        // Called from addNotify, so the viewer must already have a base displayed study when the
        // panel is added.
        transparency =
                new JSlider(TRANSPARENCY_MIN, TRANSPARENCY_MAX, viewer.getBaseDisplayedStudy().getImageWindowParam().getTransparency());
        transparency.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Each change restarts a 500 ms one-shot timer, so stopTransparency runs once,
                // half a second after the last movement, with the slider value at that moment;
                // e.g. moves at 0, 200 and 400 ms give a single call at about 900 ms.
                if (timer == null) {
                    timer = new Timer(500, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            viewer.stopTransparency(transparency.getValue());
                        }
                    });
                    timer.setRepeats(false);
                    timer.start();
                } else {
                    timer.restart();
                }

                // Runs on every change, including while dragging, independently of the timer.
                setTransparencyValue(transparency.getValue());
            }
        });

        transparency.setToolTipText(Language.translate("Move to change transparency"));

        if (leftLabel != null) {
            add(leftLabel);
        }

        add(transparency);

        if (rightLabel != null) {
            add(rightLabel);
        }

        setBorder(new EmptyBorder(5, 10, 5, 10));
    }

    /**
     * Action for displaying the fusion control panel
     *
     */
    public static class FusionControlAction extends ImageSliceViewerAction {
        /**
         * Bound to the J key with no modifiers.
         */
        public FusionControlAction(final ImageSliceViewer imageSliceViewer) {
            super(imageSliceViewer, "fusionControl", Language.translate("Fusion controller"));
            setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, 0));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Each invocation opens a new, separate frame.
            JFrame frame = new JFrame(Language.translate("Fusion controller"));
            frame.getContentPane().add(new FusionControlPanel(getImageSliceViewer()));
            frame.pack();
            frame.setVisible(true);
        }

        @Override
        public boolean isToolbarable() {
            return false;
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Pairs with the registration in addNotify, so the global listener stops receiving events
        // once the panel leaves its hierarchy.
        Toolkit.getDefaultToolkit().removeAWTEventListener(this.awtEventListener);
        // Removing study change listeners
        for (ImageSliceViewer.CurrentStudyChangeListener listener : listeners) {
            viewer.removeCurrentStudyChangeListener(listener);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // buildFrame runs on each addNotify, so a new slider is created and the components are
        // added again each time the panel is added.
        buildFrame();
        Toolkit.getDefaultToolkit().addAWTEventListener(this.awtEventListener, AWTEvent.MOUSE_EVENT_MASK);
    }

    private boolean isOnFusionControlPanel(Point locationOnScreen) {
        // getLocationOnScreen throws when the component is not showing, so visibility and showing
        // are checked first; if any check fails, the press is ignored.
        if (viewer.isVisible() && isVisible() && isShowing()) {
            /* Validating that the point is inside the panel */
            Rectangle bounds = new Rectangle(getLocationOnScreen(), getSize());
            return bounds.contains(locationOnScreen);
        }
        return false;
    }

    /**
     * Focus on the first fused {@link ImageSlice} found
     */
    private void focusOnFirstFusionSliceFound() {
        /* Checking if the current selected image slice is a fused one */
        ImageSlice lastClickedImageSlice = this.viewer.getLastClickedImageSlice();
        // A slice counts as fused when it has at least two displayed images; if the last clicked
        // one already qualifies, nothing changes.
        if ((lastClickedImageSlice == null) || (lastClickedImageSlice.getDisplayedImagesForRenderingInterface().size() < 2)) {
            /* Getting first fused image slice */
            ImageSlice fusionImageSlice = null;
            for (ImageSlice imageSlice : this.viewer.getImageSlices()) {
                if (imageSlice.getDisplayedImagesForRenderingInterface().size() > 1) {
                    /* Found fusion image slice */
                    fusionImageSlice = imageSlice;
                    break;
                }
            }
            /* Binding fusion slice to viewer */
            if (fusionImageSlice != null) {
                // When no slice is fused, the viewer's selection is left as it was.
                this.viewer.setLastClickedImageSlice(fusionImageSlice);
            }
        }
    }

}
