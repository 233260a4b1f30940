/*
 * Base for tools that switch their bound basic object between NORMAL and a mode and color set by
 * the subclass. setOtherMode does nothing until setBasicObject has been called.
 */
package lorratec.om.image.layer;

import java.awt.Color;

public abstract class BasicModeTool{
	private BasicObject basicObject;
	private boolean otherMode = false;
	
	public BasicModeTool(){
		
	}
	
	public abstract Color getOtherModeColor();

	public abstract BasicObjectParams.BasicObjectMode getOtherMode();

	public boolean isOtherMode(){
		return otherMode;
	}
	
	public void setOtherMode(){
		if(basicObject == null)
			return;
		if(basicObject.getParams().getMode() == BasicObjectParams.BasicObjectMode.NORMAL){
			otherMode = false;
		}
		// From NORMAL the flag is first set to false and then flipped to true. Another tool's mode
		// forces true. This tool's own mode flips the flag, so a second call restores NORMAL and
		// the initial color.
		if((basicObject.getParams().getMode() != BasicObjectParams.BasicObjectMode.NORMAL) && (basicObject.getParams().getMode() != getOtherMode())){
			otherMode = true;
		}
		else
			otherMode =!otherMode;
		
		if(otherMode){
			basicObject.getComplexObject().setColor(getOtherModeColor(),true);
			basicObject.getParams().setMode(getOtherMode());
		}
		else{
			basicObject.getComplexObject().setColor(basicObject.getComplexObject().getInitialColor());
			basicObject.getParams().setMode(BasicObjectParams.BasicObjectMode.NORMAL);
		}
	
	}
	
	protected void setBasicObject(BasicObject basicObject) {
		this.basicObject = basicObject;
	}

	

}
