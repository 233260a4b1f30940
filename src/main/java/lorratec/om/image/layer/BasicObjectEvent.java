package lorratec.om.image.layer;

import java.awt.event.MouseEvent;

import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/**
 * Event reporting specific action to graphics objects in the overlay or on the
 * pointer
 */
public class BasicObjectEvent extends Event {

    /**
     * Mouse event that was mapped to this event.
     */
    private MouseEvent mouseEvent;

    /**
     * The mouse event may be null; only drag events pass one.
     */
    public BasicObjectEvent(Object source, MouseEvent e) {
        super(source);
        mouseEvent = e;
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    /**
     * This event is fired to sign the selection of a basic object
     */
    public static class BasicObjectEventSelect extends BasicObjectEvent {

        /**
         * true if basic object has to be selected in all cases, false otherwise.
         */
        private boolean forceSelection;

        /**
         * Creates a select event that does not force selection.
         */
        public BasicObjectEventSelect(BasicObject basicObject) {
            super(basicObject, null);
            this.forceSelection = false;
        }

        /**
         * forceSelection asks listeners to select the object whatever its current state.
         */
        public BasicObjectEventSelect(BasicObject basicObject, boolean forceSelection) {
            super(basicObject, null);
            this.forceSelection = forceSelection;
        }

        public boolean isForceSelection() {
            return this.forceSelection;
        }
    }

    /**
     * This event is fired to sign the deletion of a basic object
     */
    public static class BasicObjectEventDelete extends BasicObjectEvent {

        public BasicObjectEventDelete(BasicObject basicObject) {
            super(basicObject, null);
        }
    }

    /**
     * This event is fired to sign the change of a basic object
     */
    public static class BasicObjectEventChange extends BasicObjectEvent {

        public BasicObjectEventChange(BasicObject basicObject) {
            super(basicObject, null);
        }
    }

    /**
     * This event is fired to sign that the current actor (shape) has no good
     * priority and the complex object should find another where to pass its
     * event.
     */
    public static class BasicObjectEventRemoveMe extends BasicObjectEvent {

        public BasicObjectEventRemoveMe(BasicObject basicObject) {
            super(basicObject, null);
        }
    }

    /**
     * This event is fired to sign the movement of a basic object
     */
    public static class BasicObjectEventDrag extends BasicObjectEvent {

        /**
         * Offset of the move in image coordinates.
         */
        private ImagePoint displacement;

        public BasicObjectEventDrag(Object source, MouseEvent e, ImagePoint displacement) {
            super(source, e);
            this.displacement = displacement;
        }

        public ImagePoint getDisplacement() {
            return this.displacement;
        }
    }

    /**
     * Drag event carrying a first-trigger flag.
     */
    public static class BasicObjectEventEnhancementDrag extends BasicObjectEventDrag {

        private boolean firstTrigger;

        /**
         * firstTrigger starts true; listeners may clear it to mark that the drag has already been
         * handled once.
         */
        public BasicObjectEventEnhancementDrag(Object source, MouseEvent e, ImagePoint displacement) {
            super(source, e, displacement);
            this.firstTrigger = true;
        }

        /**
         * @return Returns the firstTrigger.
         */
        public boolean isFirstTrigger() {
            return this.firstTrigger;
        }

        /**
         * @param firstTrigger The firstTrigger to set.
         */
        public void setFirstTrigger(boolean firstTrigger) {
            this.firstTrigger = firstTrigger;
        }
    }
}
