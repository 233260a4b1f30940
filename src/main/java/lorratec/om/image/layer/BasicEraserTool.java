/*
 * Mode tool whose alternate mode is ERASER. It draws that mode with the shared static ERASERCOLOR,
 * which is black by default.
 */
package lorratec.om.image.layer;

import java.awt.Color;

public class BasicEraserTool extends BasicModeTool{
	protected static Color ERASERCOLOR = Color.BLACK;
	
	public BasicEraserTool(){}

	@Override
	public BasicObjectParams.BasicObjectMode getOtherMode() {
		return BasicObjectParams.BasicObjectMode.ERASER;
	}

	@Override
	public Color getOtherModeColor() {
		return BasicEraserTool.ERASERCOLOR;
	}

	

}
