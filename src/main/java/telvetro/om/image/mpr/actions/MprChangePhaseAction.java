/*
 * Base for the phase-step actions. actionPerformed first lets the subclass change the phase, then
 * calls show on each Mpr4DNavigationActor of the last clicked slice, so the order is always step
 * then show. Subclasses only supply the direction in changePhaseAction.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;

import lorratec.om.image.actors.ISliceActor;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.actors.Mpr4DNavigationActor;

public abstract class MprChangePhaseAction extends MprImageWindowActions.MprImageWindowAction{
    
    public MprChangePhaseAction(MprImageWindow imageWindow, String id, String name) {
        super(imageWindow, id, name);
    }

    public void actionPerformed(ActionEvent e) {
       changePhaseAction();
        
        for (ISliceActor actor : getMprImageWindow().getLastClickedImageSlice().getActorsList().getActors()){
            if (actor instanceof Mpr4DNavigationActor){
                ((Mpr4DNavigationActor) actor).show();
            }
        }
    }
    
    public abstract void changePhaseAction();
}
