/*
 * Holds the view state of an MPR image window: a focus voxel, a pixel size, a fine-rendering flag,
 * a slice-toolbar flag, the id of a maximized slice and a workspace param. The nested abstract
 * workspace param keeps axis display flags, saves the show and lock axes flags as application
 * properties, and fires axis or overlay events when they are set. The window param subscribes to
 * its workspace param's producer when one is given through the protected constructor or
 * setWorkspaceParam, and refires each received event on its own producer. A listener on the window
 * param therefore hears both workspace changes and the change of its maximized slice.
 */
package telvetro.om.image.mpr;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;

public class MprImageWindowParam {

    /**
     * Fired on this param's own producer with this window param as source; in this file only
     * setMaximizedSliceId fires it.
     */
    public class MprImageWindowParamChangedEvent extends Event {

        public MprImageWindowParamChangedEvent(MprImageWindowParam paramPar) {
            super(paramPar);
        }
    } // end MprImageWindowParamChangedEvent

    /**
     * Subclasses supply copy and getEventProducer; the setters below fire on the public
     * eventProducer field, to which addEventListener and removeEventListener also delegate.
     */
    public static abstract class MprWorkspaceParam {
        /**
         * Fired by setLockAxes and setShowAxes, and only when the value actually changes.
         */
        public class AxisParameterChangedEvent extends Event<MprWorkspaceParam> {
            private static final long serialVersionUID = 1L;

            public AxisParameterChangedEvent(MprWorkspaceParam source) {
                super(source);
            }
        }

        public class VrtParameterChangedEvent extends Event<MprWorkspaceParam> {
            private static final long serialVersionUID = 6820946647572761148L;

            public VrtParameterChangedEvent(MprWorkspaceParam source) {
                super(source);
            }
        }

        /**
         * Keys under which setLockAxes and setShowAxes store and save their flags as user
         * parameters.
         */
        protected static final String SHOW_AXES_PROPERTY = "mpr.showAxes";
        protected static final String LOCK_AXES_PROPERTY = "mpr.lockAxes";

        protected boolean showAxes = true;
        protected boolean lockAxes = true;
        protected boolean displayOnlyOverlays = false;

        public abstract MprWorkspaceParam copy();

        public abstract DefaultEventProducer getEventProducer();

        public boolean isLockAxesSet() {
            return lockAxes;
        }

        public void setLockAxes(boolean set) {
            // A repeated call with the same value does nothing: no property is saved and no event
            // fires.
            if (this.lockAxes != set) {
                this.lockAxes = set;
                // The property is set and saved before the event fires, so a listener that reads
                // the stored preference already sees the new value.
                thisLorratecApplication.setBooleanProperty(LOCK_AXES_PROPERTY, set);
                thisLorratecApplication.saveThisUserParameter(null, LOCK_AXES_PROPERTY);
                eventProducer.fireEvent(new AxisParameterChangedEvent(this));
            }
        }

        public boolean isShowAxesSet() {
            return showAxes;
        }

        public void setShowAxes(boolean set) {
            if (this.showAxes != set) {
                this.showAxes = set;
                thisLorratecApplication.setBooleanProperty(SHOW_AXES_PROPERTY, set);
                thisLorratecApplication.saveThisUserParameter(null, SHOW_AXES_PROPERTY);
                eventProducer.fireEvent(new AxisParameterChangedEvent(this));
            }
        }

        public DefaultEventProducer eventProducer = new DefaultEventProducer();

        public void addEventListener(IEventListener listener) {
            eventProducer.addEventListener(listener);
        }

        public void removeEventListener(IEventListener listener) {
            eventProducer.removeEventListener(listener);
        }

        public boolean isDisplayOnlyOverlays() {
            return displayOnlyOverlays;
        }

        /**
         * Unlike the axis setters there is no change check, so every call fires a
         * VrtParameterChangedEvent, even when the value is unchanged.
         */
        public void setDisplayOnlyOverlays(boolean displayOnlyOverlays) {
            this.displayOnlyOverlays = displayOnlyOverlays;
            eventProducer.fireEvent(new VrtParameterChangedEvent(this));
        }

    }

    private VoxelPosition3D focusPoint;
    /**
     * Defaults to 1.0 in each of the three directions until setPixelSize stores the object it is
     * given.
     */
    private SpacePosition3D pixelSize = new SpacePosition3D(1.0, 1.0, 1.0);
    private MprWorkspaceParam workspaceParam;

    private boolean isFineRendering;

    /**
     * true if the toolbars are displayed
     */
    private boolean isSliceToolbarDisplayed = false;

    /**
     * id of the maximized slice in the workspace, null if there is none
     */
    private String maximizedSliceId;

    /**
     * Carries the events forwarded from the workspace param as well as
     * MprImageWindowParamChangedEvent.
     */
    private final DefaultEventProducer eventProducer = new DefaultEventProducer();

    /**
     * An event listener for workspace events.
     */
    public IEventListener workspaceEventListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            // The event is refired unchanged, so its source stays the workspace param that raised
            // it, not this window param.
            getEventProducer().fireEvent(event);
        }
    };

    protected MprImageWindowParam(VoxelPosition3D focusPoint, MprWorkspaceParam workspaceParam) {
        this.workspaceParam = workspaceParam;
        this.focusPoint = focusPoint;
        // Field initializers run before the constructor body, so workspaceEventListener is already
        // set here; workspaceParam must be non-null or this line throws NullPointerException.
        this.workspaceParam.getEventProducer().addEventListener(new WeakEventListener(workspaceEventListener));
    }

    /**
     * Leaves focusPoint and workspaceParam null and registers no workspace listener until
     * setWorkspaceParam is called.
     */
    public MprImageWindowParam() {
    }

    public MprWorkspaceParam getWorkspaceParam() {
        return workspaceParam;
    }

    public void setWorkspaceParam(MprWorkspaceParam workspaceParam) {
        this.workspaceParam = workspaceParam;
        // The given param must be non-null, since its producer is read at once to register the
        // forwarding listener.
        this.workspaceParam.getEventProducer().addEventListener(new WeakEventListener(workspaceEventListener));
    }

    public VoxelPosition3D getFocusPoint() {
        return focusPoint;
    }

    public void setFocusPoint(VoxelPosition3D position3D) {
        focusPoint = position3D;
    }

    public SpacePosition3D getPixelSize() {
        return pixelSize;
    }

    public void setPixelSize(SpacePosition3D pixelSizePar) {
        pixelSize = pixelSizePar;
    }

    public boolean isFineRendering() {
        return isFineRendering;
    }

    public void setFineRendering(boolean isRenderingImmediate) {
        this.isFineRendering = isRenderingImmediate;
    }

    public boolean isSliceToolbarDisplayed() {
        return isSliceToolbarDisplayed;
    }

    public void setSliceToolbarDisplayed(boolean displaySliceToolbars) {
        this.isSliceToolbarDisplayed = displaySliceToolbars;
    }

    public MprImageWindowParam copy() {
        MprImageWindowParam param = new MprImageWindowParam();
        // Positions are rebuilt from their matrices and the workspace param goes through its own
        // copy method; maximizedSliceId is not carried over, so the copy starts with none.
        param.focusPoint = new VoxelPosition3D(focusPoint.getMatrix());
        param.pixelSize = new SpacePosition3D(pixelSize.getMatrix());
        param.workspaceParam = workspaceParam.copy();
        param.isFineRendering = isFineRendering;
        param.isSliceToolbarDisplayed = isSliceToolbarDisplayed;
        return param;
    }

    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }

    /**
     * Get the maximized slice id of this MPR image window param.
     *
     * @return the maximized slice id, or null if there is none
     */
    public String getMaximizedSliceId() {
        return maximizedSliceId;
    }

    // Update the MPR param by setting the maximized slice id; fires an event only when the id changes
    // @param maximizedSliceId the maximized slice id to set, or null
    public void setMaximizedSliceId(String maximizedSliceId) {
        // Both values are null, so nothing changes and the method returns without firing.
        if (maximizedSliceId == null && this.maximizedSliceId == null) {
            return;
        }
        // Any other pair is compared by value. For example, "axial" to "axial" does nothing, while
        // null to "axial", "axial" to null, or "axial" to "sagittal" stores the new id and fires
        // one MprImageWindowParamChangedEvent.
        if (maximizedSliceId == null || this.maximizedSliceId == null || !maximizedSliceId.equals(this.maximizedSliceId)) {
            this.maximizedSliceId = maximizedSliceId;
            getEventProducer().fireEvent(new MprImageWindowParamChangedEvent(this));
        }
    }

}
