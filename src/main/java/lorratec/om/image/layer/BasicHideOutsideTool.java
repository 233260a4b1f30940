/*
 * Mode tool whose alternate mode is OUTSIDEHIDDEN. It draws that mode with the shared static
 * OUTSIDECOLOR, which is black by default.
 */
package lorratec.om.image.layer;

import java.awt.Color;

public class BasicHideOutsideTool extends BasicModeTool{
	protected static Color OUTSIDECOLOR = Color.BLACK;
	
	public BasicHideOutsideTool(){}

	@Override
	public BasicObjectParams.BasicObjectMode getOtherMode() {
		return BasicObjectParams.BasicObjectMode.OUTSIDEHIDDEN;
	}

	@Override
	public Color getOtherModeColor() {
		return BasicHideOutsideTool.OUTSIDECOLOR;
	}

	

}
