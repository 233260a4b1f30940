/*
 * Base for the echo measures. When a measure is stopped, it first fires a RemoveMeasureEvent for
 * the current object through the last viewer's event producer, then runs the normal stop.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.measure.tmr.events.RemoveMeasureEvent;
import lorratec.om.image.ImageSlice;

public abstract class ActionObjectMeasureEcho extends ActionObjectDrawOrMeasure {
    public ActionObjectMeasureEcho(String actionName, boolean oneDraw) {
        super(actionName, oneDraw);
    }

    @Override
    public void stop(ImageSlice is, MouseEvent mouseEvent) {
        if (myObject != null) {
            // This relies on lastImageSliceViewer having been set, for example by activate in the
            // echo subclasses.
            lastImageSliceViewer.getEventProducer().fireEvent(new RemoveMeasureEvent(myObject));
        }
        super.stop(is, mouseEvent);
    }
}
