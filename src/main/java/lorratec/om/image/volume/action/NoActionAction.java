/*
 * Mouse tool registered under the command "DoNothing" whose lifecycle and mouse callbacks are all
 * empty, so while it is the active tool, presses, drags, moves and cancels change nothing in the
 * viewer or its volume detections.
 */
package lorratec.om.image.volume.action;

import java.awt.event.MouseEvent;

import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;

public class NoActionAction extends ActionManager {

    public NoActionAction() {
        // Only the command string is handed to ActionManager; no display name, icon or tool name
        // is set, unlike the volume tools.
        super("DoNothing");
    }
    

    @Override
    public void deactivate(ImageSliceViewer is) {
        // DO NOTHING
    }
   
    @Override
    public void activate(ImageSliceViewer is) {
        // DO NOTHING
    }
    
    @Override
    public void cancel(ImageSliceViewer imageSliceViewer, boolean toolCancelledByUser) {
        // DO NOTHING
    }

        
    @Override
    public void drag(ImageSlice is, MouseEvent mouseEvent) {
        // DO NOTHING
    }

    @Override
    public void move(ImageSlice is, MouseEvent me) {
        // DO NOTHING
    }

    @Override
    public void start(ImageSlice is, MouseEvent mouseEvent) {
        // DO NOTHING
    }

    @Override
    public void stop(ImageSlice is, MouseEvent mouseEvent) {
        // DO NOTHING
    }
}
