/*
 * Measures an angle from a centre point and two extremities using a ComplexObjectAngle. The class
 * extends the base draw-or-measure action directly rather than the measuring base, so it keeps the
 * null supported regions. It also registers a tool name and a keyboard accelerator.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectAngle;
import lorratec.util.Language;

public class ActionObjectMeasureAngle extends ActionObjectDrawOrMeasure {

    public ActionObjectMeasureAngle() {
        
        this("AngleMeasure");
    }
    
    public ActionObjectMeasureAngle(String actionName){
        super(actionName , false);
        setName(Language.translate("Angle Measure"));
        setIconName("compass.gif");
        // Tool name under which this action is registered, separate from the translated display
        // name.
        setToolName("angle");
        setInstructions(
            
               Language.translate("Click to mark the center point and then the two extremities")
               + ". "
               + ".  "
               +  Language.translate("Right mouse click to stop"));        
    }
    
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        // Called each time a drawing starts; the inherited stop forwards each accepted release to
        // the new angle object.
        return new ComplexObjectAngle();
    }
  
    /**
     * {@inheritDoc}
     */
    @Override
    public KeyStroke getAccelerator() {
    	// Alt+A selects this tool.
    	return  KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_MASK);
    }
    
}
