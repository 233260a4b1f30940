package lorratec.om.image.dicomprint.strategy;

import java.awt.BasicStroke;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.RenderingStrategy;

/**
 * This rendering strategy will be used for all the rendering (Lines & Labels) that have to be drawn on a printed image
 * Thin Rendering strategy
 */
public class FilmerThinRenderingStrategy extends RenderingStrategy {

	/**
	 * Same strokes as the normal-dashed strategy: solid 2/4px on screen, and a 2px 9/9 dash on
	 * printed slices.
	 */
	@Override
	public void setContext(final ImageSlice sl, final ComplexObject co) {
		super.setContext(sl, co);
		if (!(sl instanceof ImageUtilities.FilmerImageSlice)) {
			normalStroke = new BasicStroke(2);
			focusedStroke = new BasicStroke(4);
		} else {
			normalStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);
			focusedStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);
		}
	}
}
