/*
 * Handles mouse input for a calibration on an image slice, and lets the user enter a known length
 * through a dialog. It replaces the inherited mouse handling with its own: ctrl-click selects, a
 * popup trigger opens the menu, a press records the start point and a double-click opens the
 * dialog. The dialog's result is written into the calibration's params, which
 * BasicObjectCalibration.measureDistance then reports.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindow;
import lorratec.util.geometry.ScreenPoint;

public class BasicObjectCalibrationActor extends BasicObjectDistanceActor{
    
    private final BasicObjectCalibration relatedCalibration;
    
    public BasicObjectCalibrationActor(BasicObjectCalibration relatedCalibration,ImageSlice imageSlice){
        super(relatedCalibration,imageSlice);
        this.relatedCalibration = relatedCalibration;
        // Called after the superclass constructor, so this adapter takes the place of whatever the
        // superclass assigned to mouseAdapter.
        modifyMouseActions();
    }
    
    private void modifyMouseActions(){
        mouseAdapter = new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the current actor answers a ctrl-click, and consuming the event stops the
                // press and release handlers from acting on it.
                if( ( BasicObjectCalibrationActor.this.isCurrent() )  && ( e.isControlDown() ) ){
                    relatedCalibration.fireSelectEvent();
                    e.consume();
                }
            }
            @Override
            public void mousePressed(MouseEvent e) {
                //if mouse event already consumed, then return
                if (e.isConsumed()) {
                    return;
                }
                if (e.isPopupTrigger()) {
                    buildPopupMenu(new JPopupMenu(), e);
                    e.consume();
                }else{
                    // Stores the press position in image coordinates, not screen pixels.
                    startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(),e.getY()), getImageSlice());
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                //if mouse event already consumed, then return
                if (e.isConsumed()) {
                    return;
                }
                
                if(e.getClickCount() == 2){
                    displayDialogAndSave();
                }
                // The popup trigger is checked on both press and release, because Swing platforms
                // raise it on different events.
                if (e.isPopupTrigger()) {
                    buildPopupMenu(new JPopupMenu(), e);
                    e.consume();
                }
            }
        };
    }

    protected void displayDialogAndSave() {
        // The dialog is shown only when a DICOM image is linked to the overlay.
        if(
            relatedCalibration.
            getComplexObject().
            getObjectOverlayParams().
            getObjectReferences().
            getDicomImage()
                !=null
          ){
            // The distance passed in comes from measureDistance, so it may already be an earlier
            // calibration value and not the geometric length.
            calibrationSpecification cs = new calibrationSpecification(   (ImageWindow)imageSlice.getImageSliceViewer(),(float) relatedCalibration.measureDistance(), relatedCalibration.getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage());
            cs.pack();
            cs.setVisible(true);
            // Params change only if the dialog returns a distance different from the one it was
            // given. For example, 42.5 in and 50 out stores 50, marks it as specified and saves
            // the apply-to-all-images choice.
            if(cs.getOrigDist()!=cs.getNewDist()){
                relatedCalibration.getParams().setSpecifiedCalibrationValue(true);
                relatedCalibration.getParams().setCalibrationValue(cs.getNewDist());
                relatedCalibration.getParams().setForAllImagesOfStudy(cs.getApplyToField().isSelected());
            }
        }
    }
    
    @Override
    public List<Action> getActions() {
        // The edit action is added to the list that relatedCalibration returns.
        List<Action> actions = relatedCalibration.getActions();
        actions.add(new BasicObjectAction.BasicObjectActionEditCalibration(this));
        return  actions;
    }
}
