/*
 * Provides the hip congenital luxation tool, which creates one ComplexObjectHipCongenitalLuxation
 * per drawing through the inherited draw-or-measure flow. Unlike the other tools in this package
 * it passes true as the second parent constructor argument. It also overrides the help image size
 * and the TMRHE-only flag.
 */
package lorratec.om.image.layer.actions;

import java.awt.Dimension;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectHipCongenitalLuxation;
import lorratec.util.Language;

public class ActionObjectDrawHipCongenitalLuxation
        extends ActionObjectDrawOrMeasure {
    public ActionObjectDrawHipCongenitalLuxation() {
        this("HipCongenitalLuxation");
    }

    public ActionObjectDrawHipCongenitalLuxation(String actionName) {
        super(actionName, true);

        setName(Language.translate("Hip congenital luxation"));
        setIconName("hipCongenitalLuxation.gif");
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectHipCongenitalLuxation();
    }

    @Override
    public Dimension getHelpImageDimension() {
        // The help image is reported as 150 wide and 100 high.
        return new Dimension(150, 100);
    }
    
    @Override
    public boolean isValidOnlyForTMRHE()
    {
    	// Returning true marks this tool as valid only for TMRHE.
    	return true;
    }
    
}
